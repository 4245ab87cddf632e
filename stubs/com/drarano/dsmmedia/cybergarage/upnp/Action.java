/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): an action of a service, kept by org.cybergarage.upnp.Action of
 * upnp-stack 1.8.0, whose SOAP request and response carry it; the request's connection keeps the
 * HTTPRequest timeouts.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;

import org.cybergarage.upnp.control.ActionRequest;
import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.upnp.xml.ActionData;

public class Action extends org.cybergarage.upnp.Action
{
	Action(org.cybergarage.xml.Node serviceNode, org.cybergarage.xml.Node actionNode) {
		super(serviceNode, actionNode);
	}

	Action(org.cybergarage.upnp.Action action) {
		super(action);
	}

	static Action wrap(org.cybergarage.upnp.Action action) {
		if (action == null || action instanceof Action)
			return (Action) action;
		return new Action(action);
	}

	public Argument getArgument(String name) {
		org.cybergarage.upnp.Argument arg = super.getArgument(name);
		return (arg == null) ? null : new Argument(getService().getServiceNode(), arg.getArgumentNode());
	}

	public ArgumentList getOutputArgumentList() {
		ArgumentList list = new ArgumentList();
		org.cybergarage.upnp.ArgumentList args = super.getOutputArgumentList();
		org.cybergarage.xml.Node serviceNode = getService().getServiceNode();
		for (int i = 0; i < args.size(); i++)
			list.add(new Argument(serviceNode, args.getArgument(i).getArgumentNode()));
		return list;
	}

	public UPnPStatus getStatus() {
		return UPnPStatus.wrap(super.getStatus());
	}

	public UPnPStatus getControlStatus() {
		return UPnPStatus.wrap(super.getControlStatus());
	}

	/**
	 * Sends the action with its input arguments; on success the output arguments hold the
	 * device's answer. getStatus then gives the HTTP status and getControlStatus the UPnP error.
	 */
	public boolean postControlAction() {
		org.cybergarage.upnp.ArgumentList args = getArgumentList();
		ActionRequest req = new ActionRequest();
		req.setRequest(this, getInputArgumentList());
		HTTPRequest.connect(req);
		ActionResponse res = req.post();
		org.cybergarage.xml.Node node = getActionNode();
		ActionData data = (ActionData) node.getUserData();
		if (data == null) {
			data = new ActionData();
			data.setNode(node);
			node.setUserData(data);
		}
		data.setControlResponse(res);
		setStatus(res.getStatusCode());
		if (!res.isSuccessful())
			return false;
		try {
			args.setResArgs(res.getResponse());
		} catch (IllegalArgumentException e) {
			setStatus(UPnPStatus.INVALID_ARGS, "The device answered with other arguments.");
			return false;
		}
		return true;
	}
}
