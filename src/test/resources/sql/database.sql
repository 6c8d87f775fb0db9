'select database() db'
