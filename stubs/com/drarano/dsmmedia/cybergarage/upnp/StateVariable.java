/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a state variable of a service, kept by
 * org.cybergarage.upnp.StateVariable of upnp-stack 1.8.0, which also sends the query; the
 * query's connection keeps the HTTPRequest timeouts.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;

import org.cybergarage.upnp.control.QueryRequest;
import org.cybergarage.upnp.control.QueryResponse;

public class StateVariable extends org.cybergarage.upnp.StateVariable
{
	StateVariable(org.cybergarage.xml.Node serviceNode, org.cybergarage.xml.Node varNode) {
		super(serviceNode, varNode);
	}

	static StateVariable wrap(org.cybergarage.upnp.StateVariable var) {
		if (var == null || var instanceof StateVariable)
			return (StateVariable) var;
		return new StateVariable(var.getServiceNode(), var.getStateVariableNode());
	}

	public Service getService() {
		return Service.wrap(super.getService());
	}

	public UPnPStatus getStatus() {
		return UPnPStatus.wrap(super.getStatus());
	}

	/**
	 * Asks the device for the variable's value (QueryStateVariable) and keeps the answer as the
	 * value.
	 */
	public boolean postQuerylAction() {
		QueryRequest req = new QueryRequest();
		req.setRequest(this);
		HTTPRequest.connect(req);
		QueryResponse res = req.post();
		getStateVariableData().setQueryResponse(res);
		setValue(res.getReturnValue());
		return res.isSuccessful();
	}
}
