package dev.bridebex.evo.scanner
