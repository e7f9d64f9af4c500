package ch.ixdenor.confluence.plugins.congrats.rest;

import ch.ixdenor.confluence.plugins.congrats.dao.FieldService;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldSyncConfigService;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;
import ch.ixdenor.confluence.plugins.congrats.rest.model.FieldSyncConfigResourceModel;
import ch.ixdenor.confluence.plugins.congrats.utils.RestHelper;

import com.atlassian.plugins.rest.common.security.AuthenticationContext;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/fields/sync")
public class FieldSyncResource {

  @Context
  protected AuthenticationContext authContext;

  private FieldSyncConfigService fieldSyncConfigService;
  private FieldService fieldService;

  public FieldSyncResource(FieldSyncConfigService fieldSyncConfigService, FieldService fieldService) {
    this.fieldSyncConfigService = fieldSyncConfigService;
    this.fieldService = fieldService;
  }

  /**
   * Get all fields which have a sync config for this system
   * 
   * @param syncIdentifier The identifier of the system fields should be synced to
   * @return A list of all field sync configurations for the given system
   */
  @GET
  @Path("/{syncIdentifier}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getMappedFields(@PathParam("syncIdentifier") String syncIdentifier) {
    List<FieldSyncConfigResourceModel> fieldSyncConfigs = new ArrayList<FieldSyncConfigResourceModel>();

    for(FieldSyncConfigEntity config : this.fieldSyncConfigService.getAllConfigs(syncIdentifier)) {
      fieldSyncConfigs.add(new FieldSyncConfigResourceModel(config));
    }

    return RestHelper.createSuccessResponse(fieldSyncConfigs);
  }

  /**
   * Configure a field sync configuration for a system
   * 
   * @param syncIdentifier The identifier of the system fields should be synced to
   * @param syncConfig The sync configuration
   * @return A success response if everything went fine
   */
  @POST
  @Path("/{syncIdentifier}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createMappedField(@PathParam("syncIdentifier") String syncIdentifier, FieldSyncConfigResourceModel syncConfig) {
    FieldEntity field = this.fieldService.getFieldByIdentifier(syncConfig.getFieldIdentifier());
    if (field == null)
      return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);

    this.fieldSyncConfigService.createConfig(syncIdentifier, field, syncConfig.getName(), syncConfig.getDateFormat());

    return RestHelper.createSuccessResponse();
  }

  /**
   * Update a sync field configuration
   * 
   * @param syncIdentifier The identifier of the system fields should be synced to
   * @param syncConfig The updated sync configuration
   * @return A success response if everything went fine
   */
  @PUT
  @Path("/{syncIdentifier}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateMappedField(@PathParam("syncIdentifier") String syncIdentifier, FieldSyncConfigResourceModel syncConfig) {
    FieldEntity field = this.fieldService.getFieldByIdentifier(syncConfig.getFieldIdentifier());
    if (field == null)
      return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);

    FieldSyncConfigEntity config = this.fieldSyncConfigService.getConfig(syncConfig.getId(), syncIdentifier);

    if (config == null)
      return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);

    this.fieldSyncConfigService.updateConfig(config, field, syncConfig.getDateFormat(), syncConfig.getName());

    return RestHelper.createSuccessResponse();
  }

  /**
   * Delete a sync field configuration
   * 
   * @param syncIdentifier The identifier of the system fields should be synced to
   * @param configId ID of the configuration to delete
   * @return A success response if everything went fine
   */
  @DELETE
  @Path("/{syncIdentifier}/{configId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteMappedFieldConfig(@PathParam("syncIdentifier") String syncIdentifier, @PathParam("configId") Integer configId) {
    FieldSyncConfigEntity config = this.fieldSyncConfigService.getConfig(configId, syncIdentifier);

    if (config == null)
      return RestHelper.createFailureResponse(Response.Status.NOT_FOUND);

    this.fieldSyncConfigService.deleteConfig(config);

    return RestHelper.createSuccessResponse();
  }
}
