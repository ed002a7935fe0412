/*
 * Watches PC/SC card readers and publishes the UID of each card placed on a reader as a lowercase
 * hex string on tapFlow. start launches one IO coroutine running readLoop. readLoop keeps looking
 * for a matching reader and waits two seconds after a missing reader or a reader or service error.
 * readCardTaps handles one reader: it connects to each card, sends GET_UID_APDU, emits the UID on
 * success, disconnects and then waits for the card to be removed.
 */
package com.dortano.compose.session

import co.touchlab.kermit.Logger
import javax.smartcardio.CardException
import javax.smartcardio.CardTerminal
import javax.smartcardio.CommandAPDU
import javax.smartcardio.TerminalFactory
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AcsNfcTapSource : SessionEvents {

  private val logger = Logger.withTag("AcsNfcTapSource")
  /**
   * With no replay, taps emitted while nothing collects are not kept; up to four UIDs can queue
   * for slow collectors, after which tryEmit returns false.
   */
  private val tapEvents = MutableSharedFlow<String>(extraBufferCapacity = TAP_BUFFER_SIZE)
  override val tapFlow: SharedFlow<String> = tapEvents.asSharedFlow()

  /**
   * PC/SC calls block their thread, hence Dispatchers.IO; SupervisorJob keeps one child failure
   * from cancelling the scope.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  private var readerJob: Job? = null

  fun start() {
    // A second call while the loop exists does nothing, so only one reader loop runs.
    if (readerJob != null) return
    readerJob = scope.launch { readLoop() }
  }

  private suspend fun readLoop() {
    while (scope.isActive) {
      val terminal = findReader()
      if (terminal == null) {
        delay(2000L.milliseconds)
        continue
      }

      try {
        readCardTaps(terminal)
      } catch (e: CardException) {
        logger.d(e) { "ACS reader error, retrying" }
        delay(2000L.milliseconds)
      } catch (e: IllegalStateException) {
        logger.d(e) { "PC/SC service unavailable, retrying" }
        delay(2000L.milliseconds)
      }
    }
  }

  // First ACS reader found, skipping SAM slots
  private fun findReader(): CardTerminal? =
    try {
      // The SAM test runs first, so "X ACR Reader 0" is picked while "X ACR SAM 0" is skipped.
      TerminalFactory.getDefault().terminals().list().firstOrNull { terminal ->
        val name = terminal.name
        !name.contains("SAM", ignoreCase = true) &&
            (name.contains("ACS", ignoreCase = true) ||
                name.contains("ACR", ignoreCase = true) ||
                name.contains("ARC", ignoreCase = true))
      }
    } catch (_: CardException) {
      // Returning null lets readLoop treat an unavailable service like a missing reader.
      null
    } catch (_: IllegalStateException) {
      null
    }

  private suspend fun readCardTaps(terminal: CardTerminal) {
    while (scope.isActive) {
      // Returns false after 1000 ms without a card, so scope.isActive is rechecked about once a
      // second.
      if (terminal.waitForCardPresent(CARD_POLL_TIMEOUT_MS)) {
        val card =
            try {
              // "*" accepts whatever protocol the card and terminal agree on.
              terminal.connect("*")
            } catch (e: CardException) {
              logger.d(e) { "Failed to connect to card" }
              delay(2000L.milliseconds)
              // Skips to the next poll; a card still lying on the reader is tried again.
              continue
            }

        try {
          val response = card.basicChannel.transmit(GET_UID_APDU)
          // 0x9000 is the ISO 7816 success status word.
          if (response.sw == 0x9000) {
            // Bytes 0x04, 0xA1 become "04a1".
            val uid = response.data.joinToString("") { it.toHex() }
            logger.d { "ACS tap: $uid" }
            tapEvents.tryEmit(uid)
          } else {
            logger.d { "Unexpected APDU status: ${response.sw.toString(16)}" }
          }
        } catch (e: CardException) {
          logger.d(e) { "Tap read failed, skipping" }
        } finally {
          // runCatching keeps a disconnect failure from escaping the loop; false leaves the card
          // unreset.
          runCatching { card.disconnect(false) }
        }

        // Wait in one-second steps until the card is removed, so a held card is emitted only once.
        while (scope.isActive && !terminal.waitForCardAbsent(CARD_POLL_TIMEOUT_MS)) {
          // Card still present; keep waiting.
        }
      }
    }
  }

  /**
   * A negative byte prints unsigned, so -1 becomes "ff".
   */
  private fun Byte.toHex(): String = "%02x".format(this)

  companion object {
    private const val TAP_BUFFER_SIZE = 4
    private const val CARD_POLL_TIMEOUT_MS = 1000L
    private val GET_UID_APDU = CommandAPDU(byteArrayOf(0xFF.toByte(), 0xCA.toByte(), 0x00, 0x00, 0x00))
  }
}
