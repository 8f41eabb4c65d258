package dev.bridebex.evo

import com.facebook.react.ReactPackage
import dev.bridebex.evo.card.BridebexCardPackage

// Adds the card-capture package to the app's React package list.
fun addCardCapturePackage(packages: MutableList<ReactPackage>) {
    // Appends to the list, so packages already in it keep their order.
    packages.add(BridebexCardPackage())
}
