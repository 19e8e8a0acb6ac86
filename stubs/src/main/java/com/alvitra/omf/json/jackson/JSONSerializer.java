// Stand-in for the absent event fabric: object <-> JSON serializer (fields and getters, dates as millis).
package com.alvitra.omf.json.jackson;

import com.alvitra.omf.serializer.SerializerException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;

import java.util.Arrays;

public class JSONSerializer {

    private final ObjectMapper mapper = JsonMapper.builder()
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build();

    // a request class without a no-arg constructor is made without one and filled from its fields
    private final ReflectionProvider instantiator = JVM.newReflectionProvider();

    public <T> T deserialize(Class<T> type, String json) {
        try {
            if (!type.isInterface() && Arrays.stream(type.getDeclaredConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
                return type.cast(mapper.readerForUpdating(instantiator.newInstance(type)).readValue(json));
            }
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new SerializerException("Cannot read " + type.getSimpleName() + " from JSON: " + e.getOriginalMessage(), e);
        }
    }

    public String serialize(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new SerializerException("Cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
