-- Example data for the stand-in archive database, loaded after the shipped schema: two data tables,
-- three variables of transfer group 1 and rows spread over three 5-second windows (one value NaN),
-- all stamped relative to the moment the script runs (UTC).
set @t0 = localtimestamp(0);

create table event_a (element_id number(19), ts timestamp, value_number binary_double);
create table event_b (element_id number(19), ts timestamp, value_number binary_double);

insert into meta_variables values (1, 'PUMP1.PRESSURE', 101, 'EVENT_A', 1, 'NEW');
insert into meta_variables values (2, 'PUMP1.FLOW', 102, 'EVENT_A', 1, 'NEW');
insert into meta_variables values (3, 'VALVE7.POSITION', 201, 'EVENT_B', 1, 'NEW');

insert into nxcals_transfer_var_statuses values (1, @t0 - interval '30' second, null, null);
insert into nxcals_transfer_var_statuses values (2, @t0 - interval '30' second, null, null);
insert into nxcals_transfer_var_statuses values (3, @t0 - interval '28' second, null, null);

insert into event_a values (101, @t0 - interval '29' second, 1.5);
insert into event_a values (102, @t0 - interval '27' second, 'NaN');
insert into event_a values (101, @t0 - interval '24' second, 2.5);
insert into event_a values (102, @t0 - interval '19' second, 7.25);
insert into event_b values (201, @t0 - interval '26' second, 30);
insert into event_b values (201, @t0 - interval '21' second, 45);
insert into event_b values (201, @t0 - interval '16' second, 60);
