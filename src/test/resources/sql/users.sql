`select name, age from t_user where age > #{minAge} order by name`
