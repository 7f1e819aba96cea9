/*
 * Base REST resource over MessageAuditService. It lists all message audits or those with one tag,
 * downloads them all as a zipped JSON file, and deletes them all, passing CHECK_PERMISSIONS to
 * every service call.
 */
package com.velnezo.rest;

import com.google.gson.GsonBuilder;
import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMessageAuditController {

    protected static final boolean CHECK_PERMISSIONS = true;

    private final MessageAuditService messageAuditService;

    @Autowired
    public AbstractMessageAuditController(MessageAuditService messageAuditService) {
        this.messageAuditService = messageAuditService;
    }

    @GET
    public List<MessageAudit> getAll() {
        return messageAuditService.getAll(CHECK_PERMISSIONS);
    }

    @GET
    @Path("/{tag}")
    public List<MessageAudit> getAll(@PathParam("tag") String tag) {
        // Overloads the list endpoint by path: /{tag} filters by tag, while the bare path returns
        // everything.
        return messageAuditService.getByTag(tag, CHECK_PERMISSIONS);
    }

    @Path("/download")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download() {
        List<MessageAudit> data = messageAuditService.getAll(CHECK_PERMISSIONS);
        // Audits are read and serialised when the request is handled; the lambda only writes the
        // prepared string.
        String content = new GsonBuilder().setPrettyPrinting().create().toJson(data);

        StreamingOutput streamingOutput = outputStream -> {
            // try-with-resources closes the zip stream, writing the archive's closing records,
            // even when writing the entry fails. The archive holds a single UTF-8 content.json
            // entry.
            try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
                zipOut.putNextEntry(new ZipEntry("content.json"));
                zipOut.write(content.getBytes(StandardCharsets.UTF_8));
                zipOut.closeEntry();
            }

            outputStream.flush();
            outputStream.close();
        };

        return Response
                .ok(streamingOutput)
                .header("Content-Disposition", "attachment; filename=\"message-audit.zip\"")
                .build();
    }

    @DELETE
    public int deleteAll() {
        // Returns the deleted count reported by the service.
        return messageAuditService.deleteAll(CHECK_PERMISSIONS);
    }
}
