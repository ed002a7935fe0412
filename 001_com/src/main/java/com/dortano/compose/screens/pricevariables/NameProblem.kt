package com.dortano.compose.screens.pricevariables

// Why a price variable name can't be used: it isn't a valid name (`Invalid`), or another
// variable already has it (`Taken`).
enum class NameProblem {
    /**
     * Declaration order sets `ordinal` and `compareTo`, so reordering changes both.
     */
    Invalid,
    Taken,
}
