/*
 * Stand-in for the maker's platform audit logger, which cannot be had. It writes each audit record,
 * with the values of AuditMDC, to the slf4j logger "audit.<component>".
 */
package com.zallador.platform.audit;

import com.zallador.platform.audit.util.AuditMDC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogger {

    private final Logger log;

    AuditLogger(String component) {
        this.log = LoggerFactory.getLogger("audit." + component);
    }

    public void auditSuccess(String action, String type) {
        auditSuccess(action, type, "");
    }

    public void auditSuccess(String action, String type, String message) {
        log.info("SUCCESS action={} type={} {} message={}", action, type, AuditMDC.getContext(), message);
    }

    public void auditFailure(String action, String type, String message) {
        log.warn("FAILURE action={} type={} {} message={}", action, type, AuditMDC.getContext(), message);
    }
}
