-- Tables of DatabaseUserManager (de.fenletec.ito.common.security), in the schema "security"
-- (the schema name is DatabaseUserManager's second constructor argument). Written for PostgreSQL.
CREATE SCHEMA security;

CREATE TABLE security.SEC_ROLE (ROLEID integer, ROLENAME varchar(255), ROLEDESCRIPTION varchar(255),
    CONNECT boolean, READ boolean, WRITE boolean, ADMIN boolean);
CREATE TABLE security.SEC_CLIENT (CLIENTID integer, CLIENTNAME varchar(255));
CREATE TABLE security.SEC_ACCOUNT (ACCOUNTID integer, ACCOUNTNAME varchar(255), CLIENTID integer,
    GIVENNAME varchar(255), LASTNAME varchar(255), EMAIL varchar(255), TELOFFICE varchar(255),
    TELMOBILE varchar(255), TELPAGER varchar(255), LOCKED boolean, PRIMARYGROUPID integer, PASSWORD integer);
CREATE TABLE security.SEC_GROUP (GROUPID integer, GROUPNAME varchar(255), CLIENTID integer,
    EMAIL varchar(255), TELOFFICE varchar(255), TELMOBILE varchar(255), TELPAGER varchar(255));
CREATE TABLE security.SECM_ACCOUNT_GROUP (ACCOUNTID integer, GROUPID integer);
CREATE TABLE security.SECM_ACCOUNT_ROLE (ACCOUNTID integer, ROLEID integer);
CREATE TABLE security.SECM_GROUP_ROLE (GROUPID integer, ROLEID integer);
CREATE TABLE security.SECM_ACCOUNT_TELLIST (ACCOUNTID integer, TELNUMBER varchar(255));
