-- The commit records of an LLR participant (TrmNonXADsConnection), in the schema of its data source.
CREATE TABLE IF NOT EXISTS LLR_COMMIT_RECORD (
  GTRID VARCHAR(128) PRIMARY KEY,
  DATE_COMMITED TIMESTAMP NOT NULL,
  RECORDSTR VARCHAR(4000)
);
