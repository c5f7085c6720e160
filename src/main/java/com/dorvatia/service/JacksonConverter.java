/*
 * Retrofit calls fromBody to read each reply as the declared type and toBody to encode request
 * objects; both use Jackson.DEFAULT_MAPPER, so its configuration applies to every call.
 */
package com.dorvatia.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter that reads and writes the API payloads with the shared Jackson.DEFAULT_MAPPER.
 */
public class JacksonConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            InputStream in = body.in();
            try {
                // constructType keeps generic arguments, so a type such as List<Collection> binds
                // its elements as entities, not plain maps.
                return Jackson.DEFAULT_MAPPER.readValue(in, Jackson.DEFAULT_MAPPER.getTypeFactory().constructType(type));
            } finally {
                // The stream is closed even when parsing fails.
                in.close();
            }
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            return new TypedByteArray("application/json; charset=UTF-8", Jackson.DEFAULT_MAPPER.writeValueAsBytes(object));
        } catch (JsonProcessingException e) {
            // The Converter interface lets toBody throw no checked exception.
            throw new AssertionError(e);
        }
    }
}
