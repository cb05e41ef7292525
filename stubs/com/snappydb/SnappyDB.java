// Stand-in for com.snappydb.SnappyDB (the SnappyDB store): its Builder opens a store at directory/name.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class SnappyDB {

	public static class Builder {
		private String _directory;
		private String _name;

		public Builder(Context context) {
		}

		public Builder directory(String directory) {
			_directory = directory;
			return this;
		}

		public Builder name(String name) {
			_name = name;
			return this;
		}

		public DB build() throws SnappydbException {
			return new DB(new File(_directory, _name));
		}
	}
}
