/*
 * Static JDBC helpers over HGC_PROVISION that select orders, update their PsStatus, look up
 * workflow names and draw sequence numbers. Every method takes a caller-owned Connection and
 * closes the statements and result sets it opens, even when it fails, but never closes the
 * connection itself. Each row comes back as an OrderDescriptor through construct, which maps
 * columns by position. The list queries return null, not an empty array, when no row matches.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Business class defining the basic database operations.
 */
public class OrderBean implements Serializable {
	
  /**
   * The inner query sorts by PsID before ROWNUM is applied, so the rows returned are the lowest
   * PsIDs with that status, up to MAX_PROCESS_COUNT.
   */
  private static final String QUERY = "SELECT * FROM (SELECT PsID, PsServiceType, "
      + "ServiceId, TargetParam, Msisdn, Imsi, FileID,  NewMsisdn, "
      + "NewImsi, PsStatus, SubType, PrioLevel, ActionId, NetworkType, "
      + "Notes,token, psnetcode, OrderType,Priority "
      + " FROM HGC_PROVISION WHERE PsStatus = ? "
      + "ORDER BY PsID ASC) WHERE ROWNUM <= ?";
  
  /**
   * Matches either of two statuses and excludes orders listed as oripsid in hgc_provision_split.
   * It keeps rows with FileID 0, or with FileID above 0 and a service type other than 92, and
   * takes at most 20000 rows with PsID above the bound in ascending order.
   */
  private static final String QUERY1 = "SELECT * FROM (SELECT PsID, PsServiceType, "
      + "ServiceId, TargetParam, Msisdn, Imsi, FileID,  NewMsisdn, "
      + "NewImsi, PsStatus, SubType, PrioLevel, ActionId, NetworkType, "
      + "Notes, token,psnetcode, OrderType, Priority "
      + " FROM HGC_PROVISION WHERE (PsStatus = ? or PsStatus = ? )"
      + "and PSID not in(select oripsid from hgc_provision_split) "
      + "and (FileID=0 or (FileID>0 and PSSERVICETYPE!=92)) "
      + "and PsID > ? "
      + "ORDER BY PsID ASC) WHERE ROWNUM < 20001";
  
  /**
   * Complement of QUERY1 over the same statuses and bound: only orders with FileID above 0 and
   * service type 92.
   */
  private static final String QUERY2 = "SELECT * FROM (SELECT PsID, PsServiceType, "
		      + "ServiceId, TargetParam, Msisdn, Imsi, FileID,  NewMsisdn, "
		      + "NewImsi, PsStatus, SubType, PrioLevel, ActionId, NetworkType, "
		      + "Notes, token,psnetcode, OrderType, Priority "
		      + " FROM HGC_PROVISION WHERE (PsStatus = ? or PsStatus = ? )"
		      + "and PSID not in(select oripsid from hgc_provision_split) "
		      + "and (FileID>0 and PSSERVICETYPE=92) "				    
		      + "and PsID > ? "
		      + "ORDER BY PsID ASC) WHERE ROWNUM < 20001";
  
  /**
   * The column order must match the positions read by construct.
   */
  private static final String QUERY_BY_PSID = "SELECT PsID, PsServiceType, "
      + "ServiceId, TargetParam, Msisdn, Imsi, FileID,  NewMsisdn, "
      + "NewImsi, PsStatus, SubType, PrioLevel, ActionId, NetworkType,"
      + "Notes, token, psnetcode, OrderType, Priority "
      + " FROM HGC_PROVISION WHERE PsID = ?";

  private static final String UPDATE_PSSTATUS = "UPDATE HGC_PROVISION SET "
      + "PsStatus=? WHERE PsID=?";

  /**
   * The PsID list and the closing bracket are appended at run time by updateBulkOrderStatus.
   */
  private static final String BULK_UPDATE = "UPDATE HGC_PROVISION SET "
      + "PsStatus = ? WHERE PsID in (";

  private static final String RETRIEVE_WORKFLOW_NAME = "SELECT WorkflowName "
      + "FROM HGC_SERVICE_TYPE WHERE PsServiceType=?";

  private static final String QUERY_SEQ = "SELECT HGC_PROVISION_SEQ.NEXTVAL FROM DUAL";
      

  public static final int INITIAL_STATUS = 0;

  public static final int SUCCESS_STATUS = 6;

  public static final int RETRY_STATUS = 20;
  
  public static final int TEMPORARY_FAILURE_STATUS = -1;
  
  /**
   * Row cap bound into QUERY.
   */
  public static final int MAX_PROCESS_COUNT = 700;

  /**
   * This method retrieves order(s) by the specified Process Status.
   */
  public static OrderDescriptor[] getOrdersByPsStatus(Connection p_conn, int p_psStatus)
      throws SQLException {
    OrderDescriptor[] ds = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = p_conn.prepareStatement(QUERY);
      ps.setInt(1, p_psStatus);
      ps.setInt(2, MAX_PROCESS_COUNT);
      rs = ps.executeQuery();
      // isBeforeFirst is false for an empty result, so ds stays null when no order has the status.
      if (rs.isBeforeFirst()) {
        ds = constructArray(rs);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (ps != null) {
        ps.close();
      }
    }

    return ds;
  }
  
  public static OrderDescriptor[] getOrders(Connection p_conn, int p_psStatus1,
	      int p_psStatus2, long psid, int type) throws SQLException {
	    OrderDescriptor[] ds = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try {
	    	// Type 0 selects through QUERY1 and any other value through QUERY2. Only PsIDs above
	    	// psid come back, so passing the highest PsID already read continues after it.
	    	if(type==0)ps = p_conn.prepareStatement(QUERY1);
	    	else ps =p_conn.prepareStatement(QUERY2);
	      ps.setInt(1, p_psStatus1);
	      ps.setInt(2, p_psStatus2);
	      ps.setLong(3,psid);
	      rs = ps.executeQuery();
	      if (rs.isBeforeFirst()) {
	        ds = constructArray(rs);
	      }
	    } finally {
	      if (rs != null) {
	        rs.close();
	      }
	      if (ps != null) {
	        ps.close();
	      }
	    }
	    System.out.println("getOrders success");
	    return ds;
  }

  /**
   * This method retrieves one order by the given PsId supplied.
   */
  public static OrderDescriptor getOrderByPsId(Connection p_conn, int p_psId)
      throws SQLException {
    OrderDescriptor d = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = p_conn.prepareStatement(QUERY_BY_PSID);
      ps.setInt(1, p_psId);
      rs = ps.executeQuery();
      // Only the first row is read, and null is returned when the PsID does not exist.
      if (rs.next()) {
    	  d = construct(rs);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (ps != null) {
        ps.close();
      }
    }

    return d;
  }

  /**
   * This method updates the order status.
   */
  public static void updateOrderStatus(Connection p_conn, long p_psId,
      long p_status) throws SQLException {
    PreparedStatement ps = null;
    try {
      ps = p_conn.prepareStatement(UPDATE_PSSTATUS);
      ps.setLong(1, p_status);
      ps.setLong(2, p_psId);
      ps.executeUpdate();
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  /**
   * This method updates the order status in bulk mode.
   */
  public static void updateBulkOrderStatus(Connection p_conn,
      OrderDescriptor[] p_ds, long p_status) throws SQLException {
    PreparedStatement ps = null;
    try {
      // Builds a literal IN list from the PsIDs. For PsIDs 5 and 9 the text ends in "in (5,9)",
      // after the trailing comma is replaced. The array needs at least one descriptor for that
      // last character to be a comma. Only the status is a bound parameter.
      StringBuffer s = new StringBuffer(BULK_UPDATE);
      for (int i = 0; i < p_ds.length; i++) {
        s.append(p_ds[i].getPsID()).append(",");
      }
      // turn the trailing comma into the closing bracket
      s.replace(s.length() - 1, s.length(), ")");

      ps = p_conn.prepareStatement(s.toString());
      ps.setLong(1, p_status);
      ps.executeUpdate(); 
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  /**
   * Returns the WorkflowName of the first matching HGC_SERVICE_TYPE row, or null when the service
   * type has none.
   */
  public static String retrieveWorkflowName(Connection p_conn,
      int p_psServiceType) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String s = null;
    try {
      ps = p_conn.prepareStatement(RETRIEVE_WORKFLOW_NAME);
      ps.setInt(1, p_psServiceType);
      rs = ps.executeQuery();
      if (rs.next()) {
        s = rs.getString(1);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (ps != null) {
        ps.close();
      }
    }

    return s;
  }
  
  /**
   * Draws the next value of HGC_PROVISION_SEQ and throws SQLException if the query yields no row,
   * so the result is never null.
   */
  public static Integer generateParentOrderSequence(
      Connection p_conn) throws SQLException {
    Integer seq = null;
    Statement sa = null;
    ResultSet rs = null;	
    try {
      sa = p_conn.createStatement();
      rs = sa.executeQuery(QUERY_SEQ);
      if(rs.next()){
	    	 seq = rs.getInt(1);
	  }else{
		  throw new SQLException("HGC PROVISION Sequence generation failed");
	  }
    } finally {
      if(rs != null)rs.close();
	  if(sa != null)sa.close();
    }

    return seq;
  }

  
  /**
   * Reads columns by position 1 to 19 in the order of the SELECT lists. Column 15, Notes, is
   * stored as the hostname. Reordering the SELECT columns silently shifts every field.
   */
  private static OrderDescriptor construct(ResultSet p_rs) throws SQLException {
    OrderDescriptor d = new OrderDescriptor();
    d.setPsID(p_rs.getLong(1));
    d.setPsServiceType(p_rs.getInt(2));
    d.setServiceId(p_rs.getInt(3));
    d.setTargetParam(p_rs.getString(4));
    d.setMsisdn(p_rs.getString(5));
    d.setImsi(p_rs.getString(6));
    d.setFileID(p_rs.getInt(7));
    d.setNewMsisdn(p_rs.getString(8));
    d.setNewImsi(p_rs.getString(9));
    d.setPsStatus(p_rs.getInt(10));
    d.setSubType(p_rs.getInt(11));
    d.setPrioLevel(p_rs.getInt(12));
    d.setActionId(p_rs.getInt(13));
    d.setNetworkType(p_rs.getString(14));
    d.setHostname(p_rs.getString(15));
    d.setToken(p_rs.getString(16));
    d.setPsnetcode(p_rs.getString(17));
    d.setOrderType(p_rs.getInt(18));
    d.setPriority(p_rs.getInt(19));
    return d;
  }

  private static OrderDescriptor[] constructArray(ResultSet p_rs)
      throws SQLException {
    // Collects rows until the cursor is exhausted, so the array length equals the number of rows
    // matched.
    Vector<OrderDescriptor> v = new Vector<OrderDescriptor>();
    while (p_rs.next()) {
      v.add(construct(p_rs));
    }

    return v.toArray(new OrderDescriptor[0]);
  }

}
