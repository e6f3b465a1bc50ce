-- Users read by the demo service IBDAOTestService.getUserInfo ("select username from user_info").
CREATE TABLE IF NOT EXISTS user_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  username VARCHAR(64) NOT NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (id)
);
