// Stand-in for an ACS NFC card reader on PC/SC (javax.smartcardio), which this machine doesn't have:
// a smartcard provider with one terminal whose name passes AcsNfcTapSource's reader filter and
// which answers the GET UID command (FF CA 00 00 00) with the UID written to a file. A tap is made
// by hand by writing the card's UID in hex to that file (`echo 04a1b2c3d4e5f6 > /tmp/nfc-card`);
// the card stays on the reader for a second after each write. `nfc.card.file` (system property) or
// NFC_CARD_FILE names the file, by default nfc-card in the temporary folder. Run the program through
// this file's main (`-Dmain.class=stubs.nfc.NfcStandInKt`): it registers the provider and selects it
// through the JDK's setting javax.smartcardio.TerminalFactory.DefaultType.
package stubs.nfc

import java.io.File
import java.nio.ByteBuffer
import java.security.Provider
import java.security.Security
import javax.smartcardio.ATR
import javax.smartcardio.Card
import javax.smartcardio.CardChannel
import javax.smartcardio.CardException
import javax.smartcardio.CardTerminal
import javax.smartcardio.CardTerminals
import javax.smartcardio.CommandAPDU
import javax.smartcardio.ResponseAPDU
import javax.smartcardio.TerminalFactorySpi

const val TYPE = "NfcStandIn"
private const val TAP_MILLIS = 1000L

fun main(args: Array<String>) {
    install()
    Class.forName("com.dortano.desktop.MainKt").getMethod("main", Array<String>::class.java).invoke(null, args)
}

/** Makes the stand-in the provider of TerminalFactory.getDefault(); call before its first use. */
fun install() {
    Security.addProvider(NfcStandInProvider())
    System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE)
}

class NfcStandInProvider : Provider(TYPE, "1.0", "NFC reader stand-in") {
    init {
        put("TerminalFactory.$TYPE", NfcStandInFactorySpi::class.java.name)
    }
}

class NfcStandInFactorySpi(@Suppress("UNUSED_PARAMETER") parameter: Any?) : TerminalFactorySpi() {
    private val terminal = NfcStandInTerminal(
        File(System.getProperty("nfc.card.file") ?: System.getenv("NFC_CARD_FILE")
            ?: File(System.getProperty("java.io.tmpdir"), "nfc-card").path),
    )

    override fun engineTerminals(): CardTerminals = object : CardTerminals() {
        override fun list(state: State): List<CardTerminal> = when (state) {
            State.ALL -> listOf(terminal)
            State.CARD_PRESENT, State.CARD_INSERTION -> listOfNotNull(terminal.takeIf { it.isCardPresent })
            State.CARD_ABSENT, State.CARD_REMOVAL -> listOfNotNull(terminal.takeIf { !it.isCardPresent })
        }

        override fun waitForChange(timeout: Long): Boolean = terminal.waitForCardPresent(timeout)
    }
}

/** The reader: a card is present while the card file was written less than a second ago. */
class NfcStandInTerminal(private val cardFile: File) : CardTerminal() {
    override fun getName(): String = "ACS ACR122U PICC Interface (stand-in)"

    private fun uid(): ByteArray? {
        if (System.currentTimeMillis() - cardFile.lastModified() > TAP_MILLIS) return null
        val hex = runCatching { cardFile.readText().trim() }.getOrNull() ?: return null
        if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { Character.digit(it, 16) < 0 }) return null
        return ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    override fun isCardPresent(): Boolean = uid() != null

    override fun waitForCardPresent(timeout: Long): Boolean = waitUntil(timeout) { isCardPresent }

    override fun waitForCardAbsent(timeout: Long): Boolean = waitUntil(timeout) { !isCardPresent }

    private fun waitUntil(timeout: Long, condition: () -> Boolean): Boolean {
        val end = if (timeout == 0L) Long.MAX_VALUE else System.currentTimeMillis() + timeout
        while (!condition()) {
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(50)
        }
        return true
    }

    override fun connect(protocol: String): Card {
        val uid = uid() ?: throw CardException("No card present")
        return StandInCard(uid)
    }

    private inner class StandInCard(private val uid: ByteArray) : Card() {
        private val channel = object : CardChannel() {
            override fun getCard(): Card = this@StandInCard
            override fun getChannelNumber(): Int = 0
            override fun transmit(command: CommandAPDU): ResponseAPDU =
                if (command.bytes.contentEquals(GET_UID)) ResponseAPDU(uid + byteArrayOf(0x90.toByte(), 0x00))
                else ResponseAPDU(byteArrayOf(0x6A, 0x81.toByte()))
            override fun transmit(command: ByteBuffer, response: ByteBuffer): Int {
                val answer = transmit(CommandAPDU(command)).bytes
                response.put(answer)
                return answer.size
            }
            override fun close() = throw IllegalStateException("Cannot close the basic channel")
        }

        override fun getATR(): ATR = ATR(byteArrayOf(0x3B, 0x80.toByte(), 0x80.toByte(), 0x01, 0x01))
        override fun getProtocol(): String = "T=1"
        override fun getBasicChannel(): CardChannel = channel
        override fun openLogicalChannel(): CardChannel = throw CardException("Logical channels not supported")
        override fun beginExclusive() = Unit
        override fun endExclusive() = Unit
        override fun transmitControlCommand(controlCode: Int, command: ByteArray): ByteArray = ByteArray(0)
        override fun disconnect(reset: Boolean) = Unit
    }

    private companion object {
        val GET_UID = byteArrayOf(0xFF.toByte(), 0xCA.toByte(), 0x00, 0x00, 0x00)
    }
}
