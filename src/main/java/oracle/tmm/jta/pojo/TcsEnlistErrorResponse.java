package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of a refused enlist.
 */
public class TcsEnlistErrorResponse {
  @JsonProperty("error")
  private String error;

  public String getError() {
    return error;
  }
}
