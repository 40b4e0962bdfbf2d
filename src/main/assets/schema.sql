-- The Inventor store, version 7. Schema.kt runs this on an empty database and afterwards only
-- accepts exactly this layout. Each statement follows a "-- statement" line.
--
-- inventory_state, intent_draft, intent_receipt, preset_entry, preset_write and replica_transfer
-- are views: <name>_record holds the row's metadata, <name>_document one row per field (document
-- = field name, ordinal = its place in the view, value = canonical JSON text or NULL). Writes go
-- into the views; their INSTEAD OF triggers write the two tables. A statement's conflict clause
-- (INSERT OR IGNORE / OR REPLACE) carries over to the statements of its trigger. A new inventory
-- starts with empty synchronization metadata, {}.
-- statement
CREATE TABLE store_version(version INTEGER NOT NULL)
-- statement
INSERT INTO store_version VALUES(7)
-- statement
CREATE TABLE local_metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL)
-- statement
CREATE TABLE staged_blob(person_id TEXT NOT NULL, blob_id TEXT NOT NULL, media_type TEXT NOT NULL, bytes BLOB NOT NULL, PRIMARY KEY(person_id,blob_id))
-- statement
CREATE TABLE stored_object(person_id TEXT NOT NULL, blob_id TEXT NOT NULL, object_key TEXT NOT NULL, etag TEXT NOT NULL, byte_length INTEGER NOT NULL, PRIMARY KEY(person_id,blob_id))
-- statement
CREATE VIEW retained_blob AS SELECT person_id, blob_id, media_type FROM staged_blob
-- statement
CREATE TABLE inventory_state_record(inventory_id TEXT PRIMARY KEY, person_id TEXT NOT NULL, mode TEXT NOT NULL, replica_id TEXT NOT NULL, next_sequence TEXT NOT NULL)
-- statement
CREATE TABLE inventory_state_document(inventory_id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(inventory_id,document), FOREIGN KEY(inventory_id) REFERENCES inventory_state_record(inventory_id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW inventory_state AS SELECT r.inventory_id, r.person_id, r.mode, r.replica_id, r.next_sequence,
  (SELECT d.value FROM inventory_state_document d WHERE d.inventory_id=r.inventory_id AND d.document='state') AS state,
  (SELECT d.value FROM inventory_state_document d WHERE d.inventory_id=r.inventory_id AND d.document='checkpoint') AS checkpoint,
  (SELECT d.value FROM inventory_state_document d WHERE d.inventory_id=r.inventory_id AND d.document='sync_metadata') AS sync_metadata
FROM inventory_state_record r
-- statement
CREATE TRIGGER inventory_state_insert INSTEAD OF INSERT ON inventory_state BEGIN
  INSERT INTO inventory_state_record(inventory_id,person_id,mode,replica_id,next_sequence) VALUES(NEW.inventory_id,NEW.person_id,NEW.mode,NEW.replica_id,NEW.next_sequence);
  INSERT INTO inventory_state_document VALUES(NEW.inventory_id,'state',1,NEW.state),(NEW.inventory_id,'checkpoint',2,NEW.checkpoint),(NEW.inventory_id,'sync_metadata',3,coalesce(NEW.sync_metadata,'{}'));
END
-- statement
CREATE TRIGGER inventory_state_update INSTEAD OF UPDATE ON inventory_state BEGIN
  UPDATE inventory_state_record SET inventory_id=NEW.inventory_id,person_id=NEW.person_id,mode=NEW.mode,replica_id=NEW.replica_id,next_sequence=NEW.next_sequence WHERE inventory_id=OLD.inventory_id;
  UPDATE inventory_state_document SET value=NEW.state WHERE inventory_id=NEW.inventory_id AND document='state' AND value IS NOT NEW.state;
  UPDATE inventory_state_document SET value=NEW.checkpoint WHERE inventory_id=NEW.inventory_id AND document='checkpoint' AND value IS NOT NEW.checkpoint;
  UPDATE inventory_state_document SET value=NEW.sync_metadata WHERE inventory_id=NEW.inventory_id AND document='sync_metadata' AND value IS NOT NEW.sync_metadata;
END
-- statement
CREATE TRIGGER inventory_state_delete INSTEAD OF DELETE ON inventory_state BEGIN
  DELETE FROM inventory_state_record WHERE inventory_id=OLD.inventory_id;
END
-- statement
CREATE TABLE blob_root(person_id TEXT NOT NULL, inventory_id TEXT NOT NULL REFERENCES inventory_state_record(inventory_id) ON DELETE CASCADE, category TEXT NOT NULL, reference_id TEXT NOT NULL, blob_id TEXT NOT NULL, PRIMARY KEY(person_id,inventory_id,category,reference_id,blob_id))
-- statement
CREATE TABLE intent_draft_record(inventory_id TEXT NOT NULL REFERENCES inventory_state_record(inventory_id) ON DELETE CASCADE, id TEXT NOT NULL, PRIMARY KEY(inventory_id,id))
-- statement
CREATE TABLE intent_draft_document(inventory_id TEXT NOT NULL, id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(inventory_id,id,document), FOREIGN KEY(inventory_id,id) REFERENCES intent_draft_record(inventory_id,id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW intent_draft AS SELECT r.inventory_id, r.id,
  (SELECT d.value FROM intent_draft_document d WHERE d.inventory_id=r.inventory_id AND d.id=r.id AND d.document='payload') AS payload
FROM intent_draft_record r
-- statement
CREATE TRIGGER intent_draft_insert INSTEAD OF INSERT ON intent_draft BEGIN
  INSERT INTO intent_draft_record(inventory_id,id) VALUES(NEW.inventory_id,NEW.id);
  INSERT INTO intent_draft_document VALUES(NEW.inventory_id,NEW.id,'payload',1,NEW.payload);
END
-- statement
CREATE TRIGGER intent_draft_update INSTEAD OF UPDATE ON intent_draft BEGIN
  UPDATE intent_draft_record SET inventory_id=NEW.inventory_id,id=NEW.id WHERE inventory_id=OLD.inventory_id AND id=OLD.id;
  UPDATE intent_draft_document SET value=NEW.payload WHERE inventory_id=NEW.inventory_id AND id=NEW.id AND document='payload' AND value IS NOT NEW.payload;
END
-- statement
CREATE TRIGGER intent_draft_delete INSTEAD OF DELETE ON intent_draft BEGIN
  DELETE FROM intent_draft_record WHERE inventory_id=OLD.inventory_id AND id=OLD.id;
END
-- statement
CREATE TABLE intent_receipt_record(inventory_id TEXT NOT NULL REFERENCES inventory_state_record(inventory_id) ON DELETE CASCADE, id TEXT NOT NULL, PRIMARY KEY(inventory_id,id))
-- statement
CREATE TABLE intent_receipt_document(inventory_id TEXT NOT NULL, id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(inventory_id,id,document), FOREIGN KEY(inventory_id,id) REFERENCES intent_receipt_record(inventory_id,id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW intent_receipt AS SELECT r.inventory_id, r.id,
  (SELECT d.value FROM intent_receipt_document d WHERE d.inventory_id=r.inventory_id AND d.id=r.id AND d.document='payload') AS payload,
  (SELECT d.value FROM intent_receipt_document d WHERE d.inventory_id=r.inventory_id AND d.id=r.id AND d.document='result') AS result
FROM intent_receipt_record r
-- statement
CREATE TRIGGER intent_receipt_insert INSTEAD OF INSERT ON intent_receipt BEGIN
  INSERT INTO intent_receipt_record(inventory_id,id) VALUES(NEW.inventory_id,NEW.id);
  INSERT INTO intent_receipt_document VALUES(NEW.inventory_id,NEW.id,'payload',1,NEW.payload),(NEW.inventory_id,NEW.id,'result',2,NEW.result);
END
-- statement
CREATE TRIGGER intent_receipt_update INSTEAD OF UPDATE ON intent_receipt BEGIN
  UPDATE intent_receipt_record SET inventory_id=NEW.inventory_id,id=NEW.id WHERE inventory_id=OLD.inventory_id AND id=OLD.id;
  UPDATE intent_receipt_document SET value=NEW.payload WHERE inventory_id=NEW.inventory_id AND id=NEW.id AND document='payload' AND value IS NOT NEW.payload;
  UPDATE intent_receipt_document SET value=NEW.result WHERE inventory_id=NEW.inventory_id AND id=NEW.id AND document='result' AND value IS NOT NEW.result;
END
-- statement
CREATE TRIGGER intent_receipt_delete INSTEAD OF DELETE ON intent_receipt BEGIN
  DELETE FROM intent_receipt_record WHERE inventory_id=OLD.inventory_id AND id=OLD.id;
END
-- statement
CREATE TABLE preset_entry_record(person_id TEXT NOT NULL, scope TEXT NOT NULL, preset_id TEXT NOT NULL, PRIMARY KEY(person_id,scope,preset_id))
-- statement
CREATE TABLE preset_entry_document(person_id TEXT NOT NULL, scope TEXT NOT NULL, preset_id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(person_id,scope,preset_id,document), FOREIGN KEY(person_id,scope,preset_id) REFERENCES preset_entry_record(person_id,scope,preset_id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW preset_entry AS SELECT r.person_id, r.scope, r.preset_id,
  (SELECT d.value FROM preset_entry_document d WHERE d.person_id=r.person_id AND d.scope=r.scope AND d.preset_id=r.preset_id AND d.document='record') AS record
FROM preset_entry_record r
-- statement
CREATE TRIGGER preset_entry_insert INSTEAD OF INSERT ON preset_entry BEGIN
  INSERT INTO preset_entry_record(person_id,scope,preset_id) VALUES(NEW.person_id,NEW.scope,NEW.preset_id);
  INSERT INTO preset_entry_document VALUES(NEW.person_id,NEW.scope,NEW.preset_id,'record',1,NEW.record);
END
-- statement
CREATE TRIGGER preset_entry_update INSTEAD OF UPDATE ON preset_entry BEGIN
  UPDATE preset_entry_record SET person_id=NEW.person_id,scope=NEW.scope,preset_id=NEW.preset_id WHERE person_id=OLD.person_id AND scope=OLD.scope AND preset_id=OLD.preset_id;
  UPDATE preset_entry_document SET value=NEW.record WHERE person_id=NEW.person_id AND scope=NEW.scope AND preset_id=NEW.preset_id AND document='record' AND value IS NOT NEW.record;
END
-- statement
CREATE TRIGGER preset_entry_delete INSTEAD OF DELETE ON preset_entry BEGIN
  DELETE FROM preset_entry_record WHERE person_id=OLD.person_id AND scope=OLD.scope AND preset_id=OLD.preset_id;
END
-- statement
CREATE TABLE preset_write_record(sequence INTEGER PRIMARY KEY AUTOINCREMENT, person_id TEXT NOT NULL, scope TEXT NOT NULL, action_id TEXT NOT NULL, UNIQUE(person_id,scope,action_id))
-- statement
CREATE TABLE preset_write_document(person_id TEXT NOT NULL, scope TEXT NOT NULL, action_id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(person_id,scope,action_id,document), FOREIGN KEY(person_id,scope,action_id) REFERENCES preset_write_record(person_id,scope,action_id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW preset_write AS SELECT r.sequence, r.person_id, r.scope, r.action_id,
  (SELECT d.value FROM preset_write_document d WHERE d.person_id=r.person_id AND d.scope=r.scope AND d.action_id=r.action_id AND d.document='payload') AS payload,
  (SELECT d.value FROM preset_write_document d WHERE d.person_id=r.person_id AND d.scope=r.scope AND d.action_id=r.action_id AND d.document='proposal') AS proposal,
  (SELECT d.value FROM preset_write_document d WHERE d.person_id=r.person_id AND d.scope=r.scope AND d.action_id=r.action_id AND d.document='receipt') AS receipt
FROM preset_write_record r
-- statement
CREATE TRIGGER preset_write_insert INSTEAD OF INSERT ON preset_write BEGIN
  INSERT INTO preset_write_record(sequence,person_id,scope,action_id) VALUES(NEW.sequence,NEW.person_id,NEW.scope,NEW.action_id);
  INSERT INTO preset_write_document VALUES(NEW.person_id,NEW.scope,NEW.action_id,'payload',1,NEW.payload),(NEW.person_id,NEW.scope,NEW.action_id,'proposal',2,NEW.proposal),(NEW.person_id,NEW.scope,NEW.action_id,'receipt',3,NEW.receipt);
END
-- statement
CREATE TRIGGER preset_write_update INSTEAD OF UPDATE ON preset_write BEGIN
  UPDATE preset_write_record SET sequence=NEW.sequence,person_id=NEW.person_id,scope=NEW.scope,action_id=NEW.action_id WHERE person_id=OLD.person_id AND scope=OLD.scope AND action_id=OLD.action_id;
  UPDATE preset_write_document SET value=NEW.payload WHERE person_id=NEW.person_id AND scope=NEW.scope AND action_id=NEW.action_id AND document='payload' AND value IS NOT NEW.payload;
  UPDATE preset_write_document SET value=NEW.proposal WHERE person_id=NEW.person_id AND scope=NEW.scope AND action_id=NEW.action_id AND document='proposal' AND value IS NOT NEW.proposal;
  UPDATE preset_write_document SET value=NEW.receipt WHERE person_id=NEW.person_id AND scope=NEW.scope AND action_id=NEW.action_id AND document='receipt' AND value IS NOT NEW.receipt;
END
-- statement
CREATE TRIGGER preset_write_delete INSTEAD OF DELETE ON preset_write BEGIN
  DELETE FROM preset_write_record WHERE person_id=OLD.person_id AND scope=OLD.scope AND action_id=OLD.action_id;
END
-- statement
CREATE TABLE replica_transfer_record(inventory_id TEXT PRIMARY KEY, person_id TEXT NOT NULL)
-- statement
CREATE TABLE replica_transfer_document(inventory_id TEXT NOT NULL, document TEXT NOT NULL, ordinal INTEGER NOT NULL, value TEXT, PRIMARY KEY(inventory_id,document), FOREIGN KEY(inventory_id) REFERENCES replica_transfer_record(inventory_id) ON UPDATE CASCADE ON DELETE CASCADE)
-- statement
CREATE VIEW replica_transfer AS SELECT r.inventory_id, r.person_id,
  (SELECT d.value FROM replica_transfer_document d WHERE d.inventory_id=r.inventory_id AND d.document='snapshot') AS snapshot
FROM replica_transfer_record r
-- statement
CREATE TRIGGER replica_transfer_insert INSTEAD OF INSERT ON replica_transfer BEGIN
  INSERT INTO replica_transfer_record(inventory_id,person_id) VALUES(NEW.inventory_id,NEW.person_id);
  INSERT INTO replica_transfer_document VALUES(NEW.inventory_id,'snapshot',1,NEW.snapshot);
END
-- statement
CREATE TRIGGER replica_transfer_update INSTEAD OF UPDATE ON replica_transfer BEGIN
  UPDATE replica_transfer_record SET inventory_id=NEW.inventory_id,person_id=NEW.person_id WHERE inventory_id=OLD.inventory_id;
  UPDATE replica_transfer_document SET value=NEW.snapshot WHERE inventory_id=NEW.inventory_id AND document='snapshot' AND value IS NOT NEW.snapshot;
END
-- statement
CREATE TRIGGER replica_transfer_delete INSTEAD OF DELETE ON replica_transfer BEGIN
  DELETE FROM replica_transfer_record WHERE inventory_id=OLD.inventory_id;
END
-- statement
CREATE TABLE replica_transfer_blob(person_id TEXT NOT NULL, inventory_id TEXT NOT NULL REFERENCES replica_transfer_record(inventory_id) ON DELETE CASCADE, blob_id TEXT NOT NULL, PRIMARY KEY(person_id,inventory_id,blob_id))
