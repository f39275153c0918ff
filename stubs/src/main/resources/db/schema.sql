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
-- Orgs, their places in the org views (long numbers joined by '!') and the views by tree type.
create table t_org_org (
    fid bigint primary key,
    fnumber varchar(100),
    forgpatternid bigint,
    fenable char(1)
);
create table t_org_structure (
    forgid bigint,
    fviewid bigint,
    flongnumber varchar(500),
    fisfreeze char(1)
);
create table t_org_viewschema (
    fid bigint primary key,
    ftreetype varchar(10),
    fisdefault char(1)
);
-- Admin schemes: an entry per admin type, and the apps and entities it governs.
create table t_perm_adminschemeentry (
    fid bigint,
    fentryid bigint primary key,
    fadmintype bigint
);
create table t_perm_adminschemedetail (
    fentryid bigint,
    fbizappid varchar(36),
    fentitynum varchar(100)
);
-- Metadata of the apps (with their runtime names), clouds and entities; names per locale.
create table t_meta_bizapp (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fbizcloudid varchar(36),
    fmasterid varchar(36),
    fparentid varchar(36),
    finheritpath varchar(500),
    fseq int,
    fdeploystatus char(1),
    falluserapp char(1),
    fusertype varchar(20) invisible,
    findustry bigint invisible
);
create table t_meta_bizapp_l (
    fid varchar(36),
    flocaleid varchar(10),
    fname varchar(200)
);
create table t_meta_appruntime (
    fid varchar(36),
    falluserapp char(1)
);
create table t_meta_appruntime_l (
    fappid varchar(100),
    flocaleid varchar(10),
    fname varchar(200)
);
create table t_meta_bizcloud (
    fid varchar(36) primary key,
    fseq int,
    fvisible char(1) invisible default '1'
);
create table t_meta_bizcloud_l (
    fid varchar(36),
    flocaleid varchar(10),
    fname varchar(200)
);
create table t_meta_mainentityinfo (
    fid varchar(36) primary key,
    fdentityid varchar(36),
    fbizappid varchar(36),
    fmodeltype varchar(50),
    fistemplate char(1)
);
create table t_meta_mainentityinfo_l (
    fid varchar(100),
    flocaleid varchar(10),
    fname varchar(200)
);
create table t_meta_entitydesign (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fistemplate char(1) invisible default '0',
    ftype char(1) invisible default '0',
    fmodeltype varchar(50) invisible
);
create table t_meta_entitydesign_l (
    fid varchar(36),
    flocaleid varchar(10),
    fname varchar(200)
);
-- The forms of each app's business units, the business objects of each app, and the entities' names per locale.
-- (Columns added for later readers are invisible: inserts without a column list leave them out.)
create table t_meta_bizunitrelform (
    fbizappid varchar(36),
    fformid varchar(36)
);
create table t_perm_bizobjapp (
    fbizappid varchar(36),
    fbizobjid varchar(100)
);
-- Function permissions: the permission items of an entity (by its design id).
create table t_perm_functionperm (
    fid varchar(36) primary key,
    fdentitytypeid varchar(36),
    fpermitemid varchar(36),
    fentitytypeid varchar(100) invisible
);
create table t_perm_permitem (
    fid varchar(36) primary key,
    fnumber varchar(100)
);
create table t_perm_permitem_l (
    fid varchar(36),
    flocaleid varchar(10),
    fname varchar(200)
);
-- Admin groups: their users, function permissions, apps, business units and orgs.
create table t_perm_useradmingroup (
    fuserid bigint,
    fadmingroupid bigint
);
create table t_perm_admingroupfunperm (
    fusergroupid bigint,
    fappid varchar(36),
    fentitynum varchar(100),
    fpermitemid varchar(36)
);
create table t_perm_admingroupapp (
    fusergroupid bigint,
    fappid varchar(36)
);
create table t_perm_admingroupbizunit (
    fusergroupid bigint,
    forgid bigint
);
create table t_perm_admingrouporg (
    fusergroupid bigint,
    forgid bigint
);
create alias if not exists charindex for "kd.bos.host.SqlFunctions.charindex";
create alias if not exists to_integer for "kd.bos.host.SqlFunctions.toInteger";
create table t_haos_adminorg (
    fid bigint,
    fadminorgtypeid bigint,
    fiscurrentversion int
);
create table t_haos_adminstruct (
    fadminorgid bigint,
    fstructlongnumber varchar(500),
    fstructprojectid bigint,
    flevel int,
    fiscurrentversion int
);
create table t_haos_adminorgtype (
    fid bigint,
    fadminorgtypestdid varchar(20)
);
create table t_haos_adminorgtypestd (
    fid bigint
);
-- The designer's extensions: an extension's design row names its original (fparentid).
ALTER TABLE t_meta_entitydesign ADD COLUMN IF NOT EXISTS fparentid varchar(36) invisible;
-- The entry tree of import templates (bos_importtemplate's treeentryentity, copied by kd.bos.host.Tables).
create table T_BAS_IMPORTTEMPLATEENTRY (
    fid bigint,
    fentryid bigint,
    fparententryid bigint,
    fisimport boolean,
    fseq int
);
-- The designer's metadata of an entity as JSON (query entities: kd.bos.metadata.entity.QueryEntity).
ALTER TABLE t_meta_entitydesign ADD COLUMN IF NOT EXISTS fdata clob invisible;
-- The designer's metadata owner: the developer (ISV) of a design row.
ALTER TABLE t_meta_entitydesign ADD COLUMN IF NOT EXISTS fisv varchar(50) invisible;
