/*
 * Encodes each timestamped byte payload as one PacketCodec packet in an in-memory buffer and sends
 * the finished bytes to the peer session as a single frame.
 */
package com.selvivia.src

import app.media.codec.PacketCodec
import app.media.codec.PeerSession
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class PacketSender(private val session: PeerSession) : (Long, ByteArray) -> Unit {

    override fun invoke(timestampUs: Long, bytes: ByteArray) {
        // A fresh buffer per call keeps each frame's bytes separate from earlier packets.
        val baos = ByteArrayOutputStream()
        val out = DataOutputStream(baos)
        PacketCodec.writePacket(out, PacketCodec.Packet(timestampUs, 3, bytes))
        session.sendFrame(baos.toByteArray())
    }
}
