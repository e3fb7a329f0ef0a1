/*
 * Builds the canonical string a Request is signed over: property entries plus getter values,
 * sorted by key and joined as key=value&. getSignSource picks the variant from the request's @Auth
 * version: V2 reads only the fields named in Request.V2_SIGNATURE_FIELDS, while V1 reads every
 * bean getter of the runtime class. Property descriptors and resolved getters are cached per class
 * in two static concurrent maps, so introspection runs once per class. The signature entry is
 * removed before joining, so a signed request yields the same source it was signed over.
 */
package com.taltevik.jcq.protocol;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignSourceGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SignSourceGenerator.class);

    /**
     * Maps each request class to its bean property names and their descriptors, gathered with
     * Object as the stop class so that getClass is excluded.
     */
    private static ConcurrentMap<Class, ConcurrentMap<String, PropertyDescriptor>> propertyDescriptorMap = new ConcurrentHashMap<>();

    /**
     * Maps each request class to the getters already resolved and made accessible, keyed by
     * property name; getSignSource creates the inner map before either variant reads it.
     */
    private static ConcurrentMap<Class, ConcurrentMap<String, Method>> requestPropertyGetMethod = new ConcurrentHashMap<>();

    public static String getSignSource(Request request) {
        if (request == null) {
            return null;
        }
        ConcurrentMap<String, PropertyDescriptor> propertyDescriptors = propertyDescriptorMap.get(request.getClass());
        if (propertyDescriptors == null) {
            try {
                propertyDescriptors = new ConcurrentHashMap<>();
                // Introspection covers the runtime subclass, so a subclass's own getters also join
                // the V1 source.
                PropertyDescriptor[] descriptors = Introspector.getBeanInfo(request.getClass(), Object.class).getPropertyDescriptors();
                for (PropertyDescriptor descriptor : descriptors) {
                    propertyDescriptors.put(descriptor.getName(), descriptor);
                }
                propertyDescriptorMap.put(request.getClass(), propertyDescriptors);
            } catch (IntrospectionException e) {
                logger.warn("got exception:{} when get property descriptors of class:{}", e, request.getClass().getSimpleName());
                // Returns null and caches nothing, so the next call retries introspection.
                return null;
            }
        }
        if (!requestPropertyGetMethod.containsKey(request.getClass())) {
            requestPropertyGetMethod.put(request.getClass(), new ConcurrentHashMap<>());
        }

        // The TreeMap orders keys by natural String order, which fixes the field order that both
        // sides sign over.
        TreeMap<String, String> fieldValueMap = new TreeMap<>();
        //先放入properties里面的全部字段
        fieldValueMap.putAll(request.getProperties());

        if (request.authIsV2Request()) {
            getSignSourceV2(request, propertyDescriptors, fieldValueMap);
        } else {
            getSignSourceV1(request, propertyDescriptors, fieldValueMap);
        }

        fieldValueMap.remove(Request.SIGNATURE);
        StringBuilder stringBuilder = new StringBuilder();
        // For example, a V2 request with properties {accessKey=ak, signature=s}, requestId r1,
        // version 1, requestCode 5 and createTimestamp 100 gives
        // "accessKey=ak&createTimestamp=100&requestCode=5&requestId=r1&version=1&", including the
        // trailing ampersand.
        for (Map.Entry<String, String> entry : fieldValueMap.entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        return stringBuilder.toString();

    }


    protected static void getSignSourceV2(Request request, ConcurrentMap<String, PropertyDescriptor> propertyDescriptors, TreeMap<String, String> fieldValueMap) {
        // Getter values are put after the properties, so a property entry whose key equals one of
        // these names is overwritten by the getter's value.
        for (String fieldName : Request.V2_SIGNATURE_FIELDS) {
            Method readMethod;
            ConcurrentMap<String, Method> methodConcurrentMap = requestPropertyGetMethod.get(request.getClass());
            if (methodConcurrentMap.containsKey(fieldName)) {
                readMethod = methodConcurrentMap.get(fieldName);
            } else {
                PropertyDescriptor propertyDescriptor = propertyDescriptors.get(fieldName);
                if (propertyDescriptor == null) {
                    logger.warn("when get field:{} on request:{} not found", fieldName, request);
                    // A listed name with no descriptor is logged and skipped, which leaves it out
                    // of the source.
                    continue;
                }
                readMethod = propertyDescriptor.getReadMethod();
                if (readMethod != null) {
                    readMethod.setAccessible(true);
                    methodConcurrentMap.put(fieldName, readMethod);
                }
            }
            Object fieldValue;
            try {
                fieldValue = readMethod.invoke(request);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.warn("got exception:{} when invoke method:{} on request:{}", e, readMethod.getName(), request);
                // A getter that throws drops only that field from the source and does not fail the
                // whole call.
                continue;
            }
            // A null value becomes an empty string, so a null version yields "version=&".
            fieldValueMap.put(fieldName, fieldValue == null ? "" : fieldValue.toString());
            fieldValueMap.remove(Request.SIGNATURE);
        }

    }

    protected static void getSignSourceV1(Request request, ConcurrentMap<String, PropertyDescriptor> propertyDescriptors, TreeMap<String, String> fieldValueMap) {
        // The order of the descriptor map does not matter because the TreeMap sorts again; V1 also
        // reads the accessKey and signature getters, whose values equal the property entries
        // already present.
        for (Map.Entry<String, PropertyDescriptor> entry : propertyDescriptors.entrySet()) {
            String fieldName = entry.getKey();
            // The properties map is already flattened in; the taltevikToken getter is skipped,
            // though its properties entry still gets signed.
            if (fieldName.equals(Request.PROPERTIES) || fieldName.equals(Request.TALTEVIK_TOKEN)) {
                continue;
            }
            Method readMethod;
            ConcurrentMap<String, Method> methodConcurrentMap = requestPropertyGetMethod.get(request.getClass());
            if (methodConcurrentMap.containsKey(fieldName)) {
                readMethod = methodConcurrentMap.get(fieldName);
            } else {
                readMethod = entry.getValue().getReadMethod();
                if (readMethod != null) {
                    readMethod.setAccessible(true);
                    methodConcurrentMap.put(fieldName, readMethod);
                }
            }
            Object fieldValue;
            try {
                fieldValue = readMethod.invoke(request);
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.warn("got exception:{} when invoke method:{} on request:{}", e, readMethod.getName(), request);
                continue;
            }
            // Same null-to-empty rule as V2; the value from the signature getter is removed right
            // after it is put.
            fieldValueMap.put(fieldName, fieldValue == null ? "" : fieldValue.toString());
            fieldValueMap.remove(Request.SIGNATURE);
        }
    }
}
