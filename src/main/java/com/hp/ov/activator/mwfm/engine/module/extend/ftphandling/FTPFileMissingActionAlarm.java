/*
 * Raises an alarm for missing files by filling a stored text template and starting the FTP_Alarm
 * workflow job, then waiting for that job. The template name comes from the ALARM_TEMPLATE entry
 * of the action's param string, and its text from FTPFileHandleDAOImpl.loadAlarmTemplate.
 * setContext must be called before action, since the job is started through the context's remote
 * interface. setDescriptor is optional and only supplies the folder path.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

import com.hp.ov.activator.mwfm.engine.module.ModuleContext;
import com.hp.ov.activator.mwfm.engine.module.extend.FtpInfoDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FTPFileMissingActionAlarm extends FTPFileMissingAction {

    /**
     * 24-hour time. SimpleDateFormat shared statically is not thread-safe.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared by all instances and filled on the first getHostName call; a failed lookup caches ""
     * for good.
     */
    private static String HOST_NAME = null;

    private ModuleContext context;

    private FtpInfoDescriptor descriptor;

    @Override
    public void action(String[] missingFileList, FTPStatusMonitor status, FTPFileValidateRule rule) {
        String tpl = "";
        String host = this.getHostName();
        String oid = "1.3.6.1.4.1.7510.99.99.17";
        String upstreamFolder = "";
        StringBuilder files = new StringBuilder();
        if (missingFileList == null || missingFileList.length == 0) {
            return;
        }
        // Names are comma-joined, e.g. {"a.csv", "b.csv"} gives "a.csv,b.csv" for %FILE_NAME%.
        for (String file : missingFileList) {
            if (files.length() > 0) {
                files.append(",");
            }
            files.append(file);
        }
        if (this.descriptor != null) {
            upstreamFolder = this.descriptor.getFilePath();
        }
        // Example: param "ALARM_TEMPLATE:MISS_T;X:1" yields the template name "MISS_T". The text
        // after the first colon is not trimmed.
        String targetParam = this.getParam();
        String[] params = targetParam.split(";");
        for (String param : params) {
            if (param.trim().indexOf("ALARM_TEMPLATE") == 0) {
                tpl = param.substring(param.indexOf(":") + 1);
                break;
            }
        }
        FTPFileHandleDAO dao = new FTPFileHandleDAOImpl();
        tpl = dao.loadAlarmTemplate(tpl);
        // Both folder placeholders take the same descriptor path, and the severity is always
        // urgent.
        tpl = tpl.replace("%HOST_NAME%", host);
        tpl = tpl.replace("%UPSTREAM_FOLDER%", upstreamFolder);
        tpl = tpl.replace("%FOLDER_PATH%", upstreamFolder);
        tpl = tpl.replace("%TIMESTAMP%", SDF.format(new Date()));
        tpl = tpl.replace("%FILE_NAME%", files);
        tpl = tpl.replace("%SERVICE_NAME%", status.getServiceName());
        tpl = tpl.replace("%SEVERITY%", "urgent");

        String alarmMsg = tpl;

        try {
            HashMap wfParams = new HashMap();
            wfParams.put("oid", oid);
            wfParams.put("alarm_msg", alarmMsg);
            System.out.println(alarmMsg);
            this.context.getRemoteInterface().startAndWaitForJob("FTP_Alarm", wfParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setContext(ModuleContext context) {
        this.context = context;
    }

    public final void setDescriptor(FtpInfoDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    private String getHostName() {
        if (HOST_NAME == null) {
            String hostName = "";
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            HOST_NAME = hostName;
        }
        return HOST_NAME;
    }
}
