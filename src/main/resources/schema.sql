-- The archive database's tables that the importer reads and writes. Each data table (named by
-- meta_variables.data_table_name) has the columns element_id, ts (UTC) and value_number.

create table meta_variables (
    variable_id            number(19)    primary key,
    variable_name          varchar2(512) not null,
    element_id             number(19)    not null,
    data_table_name        varchar2(128) not null,
    data_transfer_group_id number(10)    not null,
    variable_status        varchar2(32)  not null
);

create table nxcals_transfer_var_statuses (
    variable_id            number(19)    primary key references meta_variables (variable_id),
    last_checked_utc_stamp timestamp     not null,
    last_logged_utc_stamp  timestamp,
    locked_due             varchar2(4000)
);

-- the variables to transfer: a locked one is left out until its lock is cleared
create view v_nxcals_transfer_variables as
select v.variable_id, v.variable_name, v.element_id, v.data_table_name, v.data_transfer_group_id,
       v.variable_status, s.last_checked_utc_stamp, s.last_logged_utc_stamp
  from meta_variables v
  join nxcals_transfer_var_statuses s on s.variable_id = v.variable_id
 where s.locked_due is null;
