-- Local data store of the data access component (ISO SQL:1999). Statements are separated by blank
-- lines; tables that exist already are kept.
#skipCreateExistingTables

CREATE TABLE DatabaseCreateTime (
    DatabaseCreateTime TIMESTAMP NOT NULL
)

CREATE TABLE LastDatabaseCompact (
    startTime TIMESTAMP,
    endTime TIMESTAMP,
    startSize BIGINT,
    endSize BIGINT
)

#ifTableMissing LastDatabaseConnection

CREATE TABLE LastDatabaseConnection (
    startTime TIMESTAMP,
    endTime TIMESTAMP
)

INSERT INTO LastDatabaseConnection (startTime, endTime) VALUES (NULL, NULL)

#endIf

CREATE TABLE LogEntries (
    taskRunId VARCHAR(64) NOT NULL,
    eventTime TIMESTAMP NOT NULL,
    logLevel VARCHAR(10) NOT NULL,
    source VARCHAR(255),
    message VARCHAR(4000)
)
