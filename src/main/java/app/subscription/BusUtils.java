package app.subscription;

import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.async.k0_2;

import r6.ILoggerFactory;
import r6.Logger;

import app.audio.e0_2;

public class BusUtils implements MediaLoadData, ILoggerFactory {
    /**
     * Creates the handler invocation for the given subscription context.
     *
     * @param subscriptionContext The context for the handler invocation.
     *
     * @return The handler invocation, wrapped when the subscription requires it.
     *
     * @throws f5.b_2 If the handler invocation cannot be instantiated.
     */
    @SuppressWarnings("unchecked")
    public static h5.f createHandler(final k5.e_2 subscriptionContext) throws f5.b_2 {
        // The context's subscription decides both the class to build and the wrappers applied
        // below.
        j5.f subscription = subscriptionContext.a;
        Class<?> handlerInvocation = subscription.e;
        // A non-static member class's constructor takes the outer instance first, so it could
        // never match a constructor taking only the context.
        if (handlerInvocation.isMemberClass() && !Modifier.isStatic(handlerInvocation.getModifiers())) {
            throw new f5.b_2();
        }
        h5.f handlerInvocationFactory;
        try {
            // getConstructor finds only public constructors, so the class needs a public one
            // taking exactly the context.
            handlerInvocationFactory = (h5.f) handlerInvocation.getConstructor(k5.e_2.class).newInstance(subscriptionContext);
        } catch (NoSuchMethodException e) {
            throw new f5.b_2("The provided handler invocation did not specify the necessary constructor " + handlerInvocation.getSimpleName() + "(SubscriptionContext);", e);
        } catch (Exception e) {
            throw new f5.b_2("Could not instantiate the provided handler invocation " + handlerInvocation.getSimpleName(), e);
        }
        // Order matters: this wrapper sits inside the asynchronous one, never around it.
        if (subscription.k) handlerInvocationFactory = new h5.j_2(handlerInvocationFactory);
        return subscription.f.equals(j5.d_2.Asynchronously) ? new h5.a_2(handlerInvocationFactory) : handlerInvocationFactory;
    }
    /**
     * Creates a subscription based on the context and the subscription details.
     *
     * @param context The context.
     * @param details The subscription details.
     *
     * @return The created subscription.
     */
    @SuppressWarnings("unchecked")
    public static k5.d_2 createSubscription(final k0_2 context, final j5.f details) throws f5.b_2 {
        try {
            // The error handlers are read from the "bus.handlers.error" property and passed in as
            // a Collection.
            final k5.e_2 subscriptionContext = new k5.e_2(context, details, (Collection) context.e("bus.handlers.error"));
            final h5.f handlerInvocationFactory = createHandler(subscriptionContext);
            final h5.h_2 invocation = new h5.h_2(subscriptionContext, handlerInvocationFactory);
            // The pipeline is built inside out, so the last wrapper added is the outermost.
            h5.g_2 pipeline = invocation;
            if (details.g) pipeline = new h5.c_2(invocation);
            // A condition value of only whitespace counts as absent.
            if (details.b.length > 0 || (details.c != null && details.c.trim().length() > 0))
                pipeline = new h5.d_2(pipeline);
            final g5.d_2 subscribers = new g5.d_2<>();
            return new k5.d_2(subscriptionContext, pipeline, subscribers);
        } catch (Exception e) {
            // Every failure is rethrown wrapped, so one from createHandler arrives nested inside a
            // second f5.b_2.
            throw new f5.b_2(e);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final Logger getLogger(String name) {
        // The name is ignored and every caller gets the same logger.
        return t6.b_2.b;
    }
    /**
     * Read the tag
     *
     * @param in source
     * @return tag
     */
    public static z1.c_2 parseTag(
            final InputStream in) {

        try {
            int t = in.read();

            // setting tag class -> t is one byte containing the class (first 2 bits), primitiveOrConstructed flag (3rd bit) and the tagnumber (last 5 bits)
            z1.d_2 tagClass = null;
            for (final z1.d_2 c : z1.d_2.values()) {
                if (c.b == (t & 0xc0)) {
                    tagClass = c;
                    break;
                }
            }

            if (tagClass == null) {
                // should be impossible
                throw new IllegalStateException("Could not parse ASN.1 Tag Class (should be impossible)");
            }

            // setting primitiveOrConstructed flag
            z1.a_2 primitiveOrConstructedFlag = (t & 32) == 0 ? z1.a_2.PRIMITIVE : z1.a_2.CONSTRUCTED;

            // setting tagNumber

            int tagNumber = t & 31; // low five bits

            // All five low bits set (31) means the number follows in base-128 octets. For example
            // 0x1F 0x81 0x05 gives (1 << 7) | 5 = 133.
            if (tagNumber > 30) { // long form of tag

                tagNumber = 0;

                int b = in.read();

                if ((b & 0x7F) == 0) // the first subsequent octet must not have its low seven bits all zero
                {
                    throw new x1.c_2("corrupted stream - invalid high tag number found");
                }

                // A set high bit means more octets follow, and the last octet has it clear.
                while (b >= 0 && (b & 0x80) != 0) {
                    // append the seven value bits of this octet and make room for the next ones
                    tagNumber |= (b & 0x7F);
                    tagNumber <<= 7;

                    b = in.read();
                }

                if (b < 0) // premature end
                {
                    throw new x1.c_2("EOF found inside tag value.");
                }

                tagNumber |= (b & 0x7F);
            }

            return z1.c_2.d(tagClass, tagNumber)
                    .a(primitiveOrConstructedFlag);
        } catch (final IOException e) {

            throw new x1.c_2("Unable to parse ASN.1 tag", e);
        }
    }
    /**
     * Creates a chain.
     *
     * @param decoders The decoders.
     *
     * @return The chain.
     */
    public static k5.c_2 createChain(final e0_2... decoders) {
        return new k5.c_2(1, decoders);
    }
    /**
     * Marshalls the given list into parcel bytes.
     *
     * @param messages The list.
     *
     * @return The byte array.
     */
    @SuppressWarnings("unchecked")
    public static byte[] toParcelBytes(final List messages) {
        // The bundle holds a single entry under key "c", so anything unmarshalling it needs that
        // same key.
        final ArrayList parcelList = p1.a_2.b(messages);
        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("c", parcelList);
        final Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // Marshalling happens before recycle, because recycle hands the parcel back to the pool.
        final byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }
    /**
     * Read the length
     *
     * @param in source
     * @return length
     */
    public static int readLength(
            final InputStream in) {

        try {
            int length = in.read();

            // Short form returns 0 to 127 unchanged. Long form reads up to four big-endian octets,
            // so 0x82 0x01 0x00 gives 256.
            if (length > 127) // i.e. the most significant bit of the length octet is 1 (long form)
            {
                final int bytesToRead = length & 0x7F; // bits 7 -> 1
                if (bytesToRead > 4) {
                    throw new x1.c_2("Length of the ASN.1 object exceeds the supported range.");
                }
                length = 0;

                for (int i = 0; i < bytesToRead; i++) {
                    final int b = in.read();
                    if (b < 0) // premature end
                    {
                        throw new x1.c_2("EOF found inside length value.");
                    }
                    length <<= 8;
                    length += b;
                }

                // Four octets with the top bit set overflow int and come out negative.
                if (length < 0) {
                    throw new x1.c_2("Length of the ASN.1 object exceeds the supported range.");
                }

                // This also rejects a long form whose octets are all zero, such as 0x81 0x00.
                if (length == 0) {
                    // a long form without length octets encodes the indefinite length form, which is not (yet) supported
                    throw new x1.c_2("The indefinite length form is not (yet) supported!");
                }
            }

            return length;
        } catch (final IOException e) {
            throw new x1.c_2("Unable to read the length of the ASN.1 object.", e);
        }
    }
    /**
     * Read the value
     *
     * @param in     source
     * @param length length of the value
     * @return value
     */
    public static byte[] readValue(final int length, final InputStream in) {

        if (length < 0) {
            throw new x1.c_2("Invalid length of the ASN.1 object: " + length);
        }

        try {
            // The buffer grows with the data instead of trusting the declared length up front. For
            // length 20000 it goes 8192, 16384, 20000. A length of 0 returns an empty array
            // without reading.
            byte[] value = new byte[Math.min(length, 8192)];

            int i = 0;
            while (i < length) {
                if (i == value.length) {
                    // Doubling is done in long so it cannot overflow int before being capped at
                    // length.
                    value = Arrays.copyOf(value, (int) Math.min(length, 2L * value.length));
                }
                final int bytesRead = in.read(value, i, value.length - i);

                if (bytesRead == -1) {
                    break;
                }
                i += bytesRead;
            }

            if (i < length) // premature end
            {
                throw new x1.c_2("EOF found inside value.");
            }

            return value;
        } catch (final IOException e) {
            throw new x1.c_2("Unable to read the value of the ASN.1 object", e);
        }
    }
}
