-- Tables that DbDataSource reads a data set from.
CREATE TABLE variable (
  var_id      integer PRIMARY KEY,
  name        text NOT NULL,
  type        text NOT NULL DEFAULT 'continuous',  -- 'continuous' or 'discrete'
  cardinality integer NOT NULL DEFAULT 0
);
CREATE TABLE record (
  rec_id integer PRIMARY KEY,
  key    text NOT NULL UNIQUE
);
CREATE TABLE value (
  rec_id integer REFERENCES record,
  var_id integer REFERENCES variable,
  value  double precision NOT NULL,
  PRIMARY KEY (rec_id, var_id)
);
