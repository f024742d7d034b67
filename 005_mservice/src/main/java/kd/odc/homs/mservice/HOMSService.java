/*
 * Implements IHOMSService with no members of its own.
 */
package kd.odc.homs.mservice;

import kd.odc.homs.mservice.api.IHOMSService;

public class HOMSService implements IHOMSService{

}
