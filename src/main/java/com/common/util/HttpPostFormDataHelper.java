/*
 * Builds a multipart/form-data body in memory and attaches it to an Apache HttpClient request.
 * Callers add parts in the order they should appear, then call finish once. finish closes the
 * body, copies the buffered bytes into a ByteArrayEntity and sets the Content-Type header with the
 * same boundary the builder wrote between the parts.
 */
package com.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class HttpPostFormDataHelper {
    private HttpEntityEnclosingRequestBase request;
    private MultipartFormDataBuilder builder;

    /**
     * Each helper gets a new random boundary, and the builder writes into a fresh in-memory buffer
     * that finish later reads back.
     */
    public HttpPostFormDataHelper(HttpEntityEnclosingRequestBase aRequest, MultipartFormDataBuilder.UrlEncoder urlEncoder) {
        request = aRequest;
        builder = new MultipartFormDataBuilder(MultipartFormDataBuilder.generateBoundary(), new ByteArrayOutputStream(), urlEncoder);
    }

    public void addPart(String name, byte[] data) throws IOException {
        builder.addPart(name, data);
    }

    public void addFilePart(String name, byte[] data, String filename, String contentType) throws IOException {
        builder.addFilePart(name, data, filename, contentType);
    }

    public void addFilePart(String name, InputStream dataStream, String filename, String contentType) throws IOException {
        builder.addFilePart(name, dataStream, filename, contentType);
    }

    public void finish() throws IOException {
        builder.finish();
        // The cast holds because the constructor always gives the builder a ByteArrayOutputStream.
        ByteArrayOutputStream stream = (ByteArrayOutputStream)builder.getOutputStream();
        HttpEntity entity = new ByteArrayEntity(stream.toByteArray());
        // The boundary in the header must match the one written in the body, or the receiver
        // cannot split the parts.
        request.setHeader("Content-Type", "multipart/form-data; boundary=" + builder.getBoundary());
        request.setEntity(entity);
    }

}
