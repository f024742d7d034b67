/*
 * Empty interface that declares no methods, so implementing it requires no behavior.
 */
package kd.odc.homs.mservice.api;

public interface IHOMSService {
}
