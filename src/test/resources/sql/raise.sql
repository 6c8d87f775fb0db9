`update t_user set age = age + 1 where age > #{minAge}`
