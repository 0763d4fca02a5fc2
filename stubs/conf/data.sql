-- Example operator data, loaded by the host's stand-in when it creates the system database.
-- An ordering system account (CSSID, PASSWORD, STATUS) for the TXC and RPY listeners.
INSERT INTO HGC_CSS (CSSID, PASSWORD, STATUS) VALUES ('MCS1', 'MCS1', 'valid');
-- A SOAP network element with two connections for the SOAP connections manager.
INSERT INTO HGC_NET_CONFIG (PSNETCODE, HOSTIP, CONNNUMBER, PROTOCOL, ACTIVE) VALUES ('SOAP1', '127.0.0.1', 2, 'SOAP', 'Y');
