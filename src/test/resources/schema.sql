create table t_user (name varchar(20), age int);
insert into t_user values ('ann', 18), ('bob', 25), ('cid', 30);
