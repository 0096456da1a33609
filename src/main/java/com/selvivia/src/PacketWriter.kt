/*
 * Wraps each timestamped payload in a PacketCodec packet and passes it to the service, which
 * writes it onto the stream given at construction.
 */
package com.selvivia.src

import app.media.codec.PacketCodec
import java.io.DataOutputStream

class PacketWriter(
    private val service: MediaCastService,
    private val stream: DataOutputStream
) : (Long, ByteArray) -> Unit {

    override fun invoke(timestampUs: Long, bytes: ByteArray) {
        service.writePacket(stream, PacketCodec.Packet(timestampUs, 3, bytes))
    }
}
