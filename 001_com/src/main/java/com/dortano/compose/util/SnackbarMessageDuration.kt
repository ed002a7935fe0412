package com.dortano.compose.util

enum class SnackbarMessageDuration {
    Short,
    Long,
    Indefinite,
}
