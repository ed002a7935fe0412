package com.dortano.core.model

/** What a printed document is, which decides the printer it goes to. */
enum class DocumentType {
    RECEIPT,
    LABEL,
    DOCUMENT,
}
