/*
 * REST endpoints over ConfigurationAuditService. They list audits filtered by entity and operation
 * type, download every audit as a zipped JSON file, and delete either all audits or those of one
 * entity type.
 */
package com.velnezo.rest;

import com.google.gson.GsonBuilder;
import com.velnezo.model.ConfigurationAudit;
import com.velnezo.service.ConfigurationAuditService;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractConfigurationAuditController {

    private final ConfigurationAuditService configurationAuditService;

    @Autowired
    public AbstractConfigurationAuditController(ConfigurationAuditService configurationAuditService) {
        this.configurationAuditService = configurationAuditService;
    }

    @GET
    public List<ConfigurationAudit> getAll(@QueryParam("entityType") String entityType,
                                           @QueryParam("operationType") String operationType) {
        // Query parameters left off the request arrive as null and are passed on unchanged to the
        // service.
        return configurationAuditService.getByEntityAndOperation(entityType, operationType);
    }

    @Path("/download")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download() {
        List<ConfigurationAudit> data = configurationAuditService.getAll();
        // The audit list is fetched and serialised to pretty-printed JSON when the request is
        // handled; the stream lambda below only writes the finished string.
        String content = new GsonBuilder().setPrettyPrinting().create().toJson(data);

        StreamingOutput streamingOutput = outputStream -> {
            // The archive holds a single entry, content.json, with the JSON encoded as UTF-8.
            // Closing zipOut writes the zip's closing records, which the archive needs in order to
            // be readable.
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream));

            zipOut.putNextEntry(new ZipEntry("content.json"));
            zipOut.write(content.getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
            zipOut.close();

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
        return configurationAuditService.deleteAll();
    }

    @DELETE
    @Path("/{entityType}")
    public int deleteByEntityType(@PathParam("entityType") String entityType) {
        // Returns the number of deleted records, taken as the size of the list the service
        // returns.
        return configurationAuditService.deleteByEntityType(entityType).size();
    }
}
