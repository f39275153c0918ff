-- The project's own tables that given SQL reads.
-- Retention periods per role sort: the entry of the retention period configuration.
create table t_hrcs_retconfigentry (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int,
    frolesortid bigint,
    fretentionperiod int
);

-- dynamic-permission data sources, as their preset-data script export reads them
create table t_hrcs_dynadatasource (
    fid bigint not null primary key,
    fcreatorid bigint,
    fcreatetime timestamp,
    fmodifierid bigint,
    fmodifytime timestamp,
    fdescription varchar(255),
    fentitytypeid varchar(64),
    fissyspreset char(1),
    fenable char(1),
    fdisablerid bigint,
    fdisabledate timestamp
);

create table t_hrcs_dynadatasource_l (
    fpkid varchar(64) not null primary key,
    fid bigint not null,
    flocaleid varchar(16),
    fdescription varchar(255)
);

create table t_hrcs_dynadspersonentry (
    fentryid bigint not null primary key,
    fid bigint not null,
    fseq int,
    fpropkey varchar(128),
    fpropname varchar(255),
    fpropentitytype varchar(64),
    fpersonclass varchar(8),
    fpersontype varchar(8)
);

create table t_hrcs_dynadspersonentry_l (
    fpkid varchar(64) not null primary key,
    fentryid bigint not null,
    flocaleid varchar(16),
    fpropname varchar(255)
);

create table t_hrcs_dynadsparamentry (
    fentryid bigint not null primary key,
    fid bigint not null,
    fseq int,
    fruleparamid bigint,
    ftype varchar(16),
    fpropkey varchar(128),
    fpropname varchar(255),
    fdescription varchar(255),
    fmserviceappid varchar(64),
    fmserviceclass varchar(255),
    fmservicemethod varchar(128)
);

create table t_hrcs_dynadsparamentry_l (
    fpkid varchar(64) not null primary key,
    fentryid bigint not null,
    flocaleid varchar(16),
    fpropname varchar(255),
    fdescription varchar(255)
);

create table t_hrcs_entitydimentry (
    fid bigint,
    fentryid bigint not null
);

create table t_hrcs_subbsifield (
    fid bigint not null,
    fbasedataid bigint
);

create table t_hrcs_msgsubscriber (
    fid bigint not null,
    fnumber varchar(100),
    fmsgpublisherid bigint,
    fsubstatus varchar(10),
    fconsumercloud varchar(100),
    fconsumerapp varchar(100),
    fconsumerservice varchar(255),
    fconsumermethod varchar(255)
);

-- Labels: label-object fields, the label-object configuration's condition and display entries
-- (with their localized rows), the label strategies and their filters, as the label upgrades read them.
create table t_hrcs_lblobjectfield (
    fid bigint not null primary key,
    fentitynumber varchar(100),
    ffieldname varchar(255),
    ffieldalias varchar(255),
    ffieldpath varchar(255)
);

create table t_hrcs_lblobjcondentry (
    fentryid bigint not null primary key,
    fid bigint,
    fcondcolumnid bigint,
    ffieldid bigint,
    ffieldnumber varchar(255),
    fentitynumber varchar(100),
    fentitynumberalias varchar(255),
    ffieldname varchar(255),
    fentitynamealias varchar(255)
);

create table t_hrcs_lblobjcondentry_l (
    fpkid varchar(64) not null primary key,
    fentryid bigint not null,
    flocaleid varchar(16),
    ffieldname varchar(255),
    fentitynamealias varchar(255)
);

create table t_hrcs_lblobjdispentry (
    fentryid bigint not null primary key,
    fid bigint,
    fdispcolumnid bigint,
    fdispcolumnshow varchar(255),
    fisdefault char(1) default '0',
    ffieldid bigint,
    ffieldnumber varchar(255),
    fentitynumber varchar(100),
    fentitynumberalias varchar(255),
    ffieldname varchar(255),
    fentitynamealias varchar(255)
);

create table t_hrcs_lblobjdispentry_l (
    fdispcolumnshow varchar(255),
    fpkid varchar(64) not null primary key,
    fentryid bigint not null,
    flocaleid varchar(16),
    ffieldname varchar(255),
    fentitynamealias varchar(255)
);

create table t_hrcs_labelpolicy (
    fid bigint not null primary key,
    fhasfilter char(1) default '0'
);

create table t_hrcs_lblpolicyfilter (
    fid bigint not null primary key,
    flblpolicyid bigint,
    fvalue varchar(255),
    fhasfilter char(1),
    flblfactorid bigint,
    ffieldkey varchar(255)
);
