package com.dortano.core.domain.usecase

// The payment screen pays through the payment repository and attaches files through the picture store.
typealias TicketRepository = com.dortano.core.data.PaymentRepository
typealias AttachmentUploader = com.dortano.core.data.PictureRepository
