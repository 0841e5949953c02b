/*
 * Receives the enlist reply: internal and external transaction URLs plus the branches created for
 * the enlisted resource managers. The resource manager parses it with an ObjectMapper. It then
 * builds the participant XID from the first branch's bqual and the gtrid cut from the transaction
 * URL. Finally it hands internal and external to the user transaction builder.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsEnlistedResponsePayload {
  @JsonProperty("internal")
  public String internal;

  @JsonProperty("external")
  public String external;

  @JsonProperty("branches")
  public List<Branch> branches;

  {
    // Stays empty when the reply has no branches key, in which case reading element 0 in
    // afterEnlist throws IndexOutOfBoundsException.
    branches = new ArrayList<>();
  }

  public static class Branch {
    @JsonProperty("resourceManagerId")
    public String resourceManagerId;

    @JsonProperty("bqual")
    public String bqual;


    @JsonIgnore
    public String getResourceManagerId() {
      return resourceManagerId;
    }

    @JsonIgnore
    public void setResourceManagerId(final String resourceManagerId) {
      this.resourceManagerId = resourceManagerId;
    }

    @JsonIgnore
    public String getBqual() {
      return bqual;
    }

    @JsonIgnore
    public void setBqual(final String bqual) {
      this.bqual = bqual;
    }

    @Override
    public String toString() {
      return " resourceManagerId: " + resourceManagerId + " bqual: " + bqual;
    }
  }

  public String getInternal() {
    return internal;
  }

  public void setInternal(final String internal) {
    this.internal = internal;
  }

  public String getExternal() {
    return external;
  }

  public void setExternal(final String external) {
    this.external = external;
  }

  @Override
  public String toString() {
    return "EnlistResponse{" +
      "internal='" + internal + '\'' +
      ", external='" + external + '\'' +
      ", branches='" + branches.toString() + '\'' +
      '}';
  }
}
