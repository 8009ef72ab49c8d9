#!/bin/sh
# stops the bundled PostgreSQL; this installation uses a database server of its own
echo "No bundled PostgreSQL to stop"
