-- The project's own tables that given SQL reads.
-- Retention periods per role sort: the entry of the retention period configuration.
create table t_hrcs_retconfigentry (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int,
    frolesortid bigint,
    fretentionperiod int
);
