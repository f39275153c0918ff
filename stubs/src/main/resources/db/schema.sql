-- Stand-in for the host platform: the host's tables that given SQL reads.
-- Roles of the permission service; fenable is '1' for an enabled role.
create table t_perm_role (
    fid varchar(36) primary key,
    fenable char(1)
);
-- The function grants of a role: one header per grant.
create table t_perm_roleperm (
    fid varchar(36) primary key,
    froleid varchar(36)
);
-- The details of a grant: app, entity and permission item, joined to its header by fid.
create table t_perm_rolepermdetial (
    fid varchar(36),
    froleid varchar(36),
    fbizappid varchar(36),
    fentitytypeid varchar(100),
    fpermitemid varchar(36)
);
