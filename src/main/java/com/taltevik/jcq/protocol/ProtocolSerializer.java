/*
 * Converts objects to and from protobuf bytes using protostuff runtime schemas, which are built by
 * reflection from each class's fields. encode and both decode methods get their schema through
 * schemaOf, which caches one schema per class in a concurrent map, so reflection runs only on the
 * first use of a class. Null input yields null in both directions, and empty input also yields
 * null on decode.
 */
package com.taltevik.jcq.protocol;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;

public class ProtocolSerializer {

    private static ConcurrentMap<Class<?>, Schema<?>> classSchemaMap = new ConcurrentHashMap<>();

    private static LinkedBlockingDeque<LinkedBuffer> linkedBufferPool = new LinkedBlockingDeque<>(1024);

    public static <T> byte[] encode(T object) {
        if (object == null) {
            return null;
        }
        // Each call allocates a fresh 512-byte buffer; protostuff chains on more buffers when the
        // encoded object needs more room.
        LinkedBuffer linkedBuffer = LinkedBuffer.allocate(512);
        return ProtobufIOUtil.toByteArray(object, schemaOf((Class<T>) object.getClass()), linkedBuffer);
    }

    public static <T> T decode(byte[] data, Class<T> destClass) {
        if (data == null || data.length == 0) {
            return null;
        }
        Schema<T> schema = schemaOf(destClass);
        T object = schema.newMessage();
        ProtobufIOUtil.mergeFrom(data, object, schema);
        return object;
    }

    public static <T> T decode(ByteBuffer byteBuffer, Class<T> destClass) {
        if (byteBuffer == null || byteBuffer.remaining() == 0) {
            return null;
        }
        Schema<T> schema = schemaOf(destClass);
        T object = schema.newMessage();
        // Reads from the backing array starting at the current position and does not move the
        // position; array() throws for direct or read-only buffers.
        ProtobufIOUtil.mergeFrom(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining(), object, schema);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static <T> Schema<T> schemaOf(Class<T> tClass) {
        Schema objectSchema = classSchemaMap.get(tClass);
        if (objectSchema == null) {
            objectSchema = RuntimeSchema.createFrom(tClass);
            classSchemaMap.put(tClass, objectSchema);
        }
        return objectSchema;
    }


}
