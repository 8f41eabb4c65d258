package dev.bridebex.evo
