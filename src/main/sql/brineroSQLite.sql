-- The app database brineroSQLite.db as the web side creates it: the tables and columns that the
-- native code reads and writes. The native code only finds this file; the start and the tests
-- create it from here.
CREATE TABLE accounts (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT NOT NULL,
  type TEXT,
  currency TEXT,
  opening_balance_minor INTEGER NOT NULL DEFAULT 0,
  identifier TEXT,
  color TEXT,
  archived INTEGER NOT NULL DEFAULT 0,
  created_at INTEGER
);
CREATE TABLE transactions (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  type TEXT NOT NULL,
  amount_minor INTEGER NOT NULL,
  currency TEXT,
  source_account_id INTEGER,
  destination_account_id INTEGER,
  category_id INTEGER,
  contact_id INTEGER,
  party_name TEXT,
  description TEXT,
  transaction_date INTEGER,
  source TEXT,
  created_at INTEGER,
  updated_at INTEGER
);
CREATE TABLE ledger_entries (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  transaction_id INTEGER NOT NULL,
  account_id INTEGER NOT NULL,
  amount_minor INTEGER NOT NULL,
  created_at INTEGER
);
CREATE TABLE scheduled_transfers (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  description TEXT,
  recipient TEXT,
  amount_minor INTEGER NOT NULL,
  due_date INTEGER,
  source_account_id INTEGER,
  created_at INTEGER,
  status TEXT NOT NULL DEFAULT 'pending',
  transaction_id INTEGER
);
CREATE TABLE categories (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name_en TEXT,
  name_ar TEXT,
  type TEXT
);
CREATE TABLE settings (
  key TEXT PRIMARY KEY,
  value TEXT
);
CREATE TABLE pending_transactions (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  detected_type TEXT,
  amount_minor INTEGER,
  party_name TEXT,
  detected_date INTEGER,
  created_at INTEGER,
  raw_text TEXT,
  review_status TEXT
);
