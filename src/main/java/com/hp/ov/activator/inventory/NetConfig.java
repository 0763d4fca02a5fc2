package com.hp.ov.activator.inventory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of HGC_NET_CONFIG: a network code with its host and number of connections.
 */
public class NetConfig {

	private String psnetcode;

	private String hostip;

	private int connnumber;

	/**
	 * The rows matching the condition, a WHERE clause without the keyword.
	 */
	public static NetConfig[] findAll(Connection con, String condition) throws SQLException {
		List<NetConfig> rows = new ArrayList<NetConfig>();
		Statement stmt = con.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("SELECT PSNETCODE, HOSTIP, CONNNUMBER FROM HGC_NET_CONFIG WHERE " + condition);
			while (rs.next()) {
				NetConfig row = new NetConfig();
				row.psnetcode = rs.getString(1);
				row.hostip = rs.getString(2);
				row.connnumber = rs.getInt(3);
				rows.add(row);
			}
		} finally {
			stmt.close();
		}
		return rows.toArray(new NetConfig[0]);
	}

	public String getPsnetcode() {
		return psnetcode;
	}

	public String getHostip() {
		return hostip;
	}

	public int getConnnumber() {
		return connnumber;
	}
}
