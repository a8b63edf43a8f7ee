/*
 * One way to reach a provisioned console: a manual host entry and the registered host it links to.
 */
package com.belmeren.now.portal

import com.belmeren.now.common.ManualHost
import com.belmeren.now.common.RegisteredHost

data class PortalRoute(val manual: ManualHost, val registered: RegisteredHost)

/**
 * Pairs every manual host with the registered host its link names, in the order of [registered];
 * manual hosts linked to none of them are left out.
 */
fun portalRoutes(manual: List<ManualHost>, registered: List<RegisteredHost>): List<PortalRoute> =
  registered.flatMap { host ->
    manual.filter { it.registeredHost == host.id }.map { PortalRoute(it, host) }
  }
