package com.solrovik.Utils;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.util.List;

/**
 * Makes sure a RestTemplate can send forms (plain and multipart), read and write plain strings,
 * and read and write JSON with Jackson 1. Only the missing converters are added; the form and
 * string converters go first, so a String result is read as the raw body.
 */
public class CheckMessageConverters {

    private static boolean has(List<HttpMessageConverter<?>> converters, Class<?> type) {
        for (HttpMessageConverter<?> converter : converters) {
            if (type.isInstance(converter)) {
                return true;
            }
        }
        return false;
    }

    public static RestTemplate setMessageConverters(RestTemplate restTemplate) {
        // The service shares one template between its worker threads.
        synchronized (restTemplate) {
            List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
            if (!has(converters, StringHttpMessageConverter.class)) {
                converters.add(0, new StringHttpMessageConverter());
            }
            if (!has(converters, FormHttpMessageConverter.class)) {
                converters.add(0, new FormHttpMessageConverter());
            }
            if (!has(converters, MappingJacksonHttpMessageConverter.class)) {
                converters.add(new MappingJacksonHttpMessageConverter());
            }
        }
        return restTemplate;
    }
}
