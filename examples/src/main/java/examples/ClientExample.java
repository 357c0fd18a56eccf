/*
 * Runs each metadata-service client against a service started in the same process. It registers
 * two variables and looks them up by exact name and by pattern. It then finds or creates one
 * entity, reads it back three ways, and queries the entity's resources. Last, it asks the
 * compaction client about two temporary folders. Every client comes from ServiceClientFactory with
 * the one URL read from the running service. The finally block stops the service even when a
 * client call throws.
 */
package examples;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.service.client.api.internal.InternalEntityService;
import cern.nxcals.service.client.api.internal.InternalVariableService;
import cern.nxcals.service.client.domain.KeyValues;
import cern.nxcals.service.client.providers.ServiceClientFactory;
import cern.nxcals.service.stub.MetadataServiceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Example of the metadata-service client, against the stand-in service on a free loopback port.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // Port 0 is passed, so the address is not known up front and the URL is read back from the
        // service on the next line.
        MetadataServiceStandIn service = MetadataServiceStandIn.start(0);
        try {
            String url = service.getUrl();
            ObjectMapper mapper = new ObjectMapper();
            InternalVariableService variables = ServiceClientFactory.createVariableService(url);
            for (String name : new String[] {"DEMO.A", "DEMO.B"}) {
                // Jackson builds VariableData from JSON text, which fills the nested config list
                // without setters. Each variable gets two configs for entity 1 and field "value":
                // the first runs from 1000 to 2000, the second from 2000 with no end. The two
                // windows meet at 2000 without a gap.
                VariableData variable = mapper.readValue("{\"variableName\":\"" + name + "\",\"description\":\""
                        + name + " value\",\"creationTimeUtc\":1000,\"variableConfigData\":["
                        + "{\"entityId\":1,\"fieldName\":\"value\",\"validFromStamp\":1000,\"validToStamp\":2000},"
                        + "{\"entityId\":1,\"fieldName\":\"value\",\"validFromStamp\":2000}]}", VariableData.class);
                System.out.println("registered: " + variables.registerOrUpdateVariableFor(variable));
            }
            System.out.println("by name: " + variables.findByVariableName("DEMO.A"));
            // The pattern DEMO.% covers both names registered in the loop above, DEMO.A and
            // DEMO.B.
            System.out.println("by pattern DEMO.%: " + variables.findByNameLike("DEMO.%"));

            InternalEntityService entities = ServiceClientFactory.createEntityService(url);
            Map<String, Object> keyValues = Map.of("device", "PUMP_1", "property", "Pressure");
            // The keyValues map built above is passed again to findBySystemIdAndKeyValues below
            // with the same system id 1, so that lookup asks for the entity found or created here.
            EntityData entity = entities.findOrCreateEntityFor(1L, new KeyValues(Map.of("class", "PUMP")),
                    new KeyValues(keyValues), "{\"type\":\"record\",\"name\":\"pump\"}", 5000L);
            System.out.println("found or created: " + entity);
            System.out.println("by id: " + entities.findById(entity.getId()).getId());
            System.out.println("by key values: " + entities.findBySystemIdAndKeyValues(1L, keyValues).getId());
            // The window passed here runs from 5000 to 9000; its start is the same stamp, 5000,
            // given when the entity was found or created.
            System.out.println("resources: " + ServiceClientFactory.createEntitiesResourcesService(url)
                    .findByEntityIdAndTimeWindow(entity.getId(), 5000L, 9000L));

            // One folder gets two small part files and the other stays empty, so the two
            // shouldCompact answers can be set side by side. Neither temporary folder is deleted
            // afterwards.
            Path twoFiles = Files.createTempDirectory("compaction");
            Files.writeString(twoFiles.resolve("part-0.parquet"), "a");
            Files.writeString(twoFiles.resolve("part-1.parquet"), "b");
            Path empty = Files.createTempDirectory("compaction");
            System.out.println("should compact a folder of two files: "
                    + ServiceClientFactory.createCompactionService(url).shouldCompact(twoFiles.toString()));
            System.out.println("should compact an empty folder: "
                    + ServiceClientFactory.createCompactionService(url).shouldCompact(empty.toString()));
        } finally {
            // This runs after success or failure, so the service is never left running when main
            // ends.
            service.stop();
        }
    }
}
