/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a service of a device, kept by org.cybergarage.upnp.Service of
 * upnp-stack 1.8.0 (its state lives with its description node, so every copy sees it).
 */
package com.drarano.dsmmedia.cybergarage.upnp;

public class Service extends org.cybergarage.upnp.Service
{
	Service(org.cybergarage.xml.Node serviceNode) {
		super(serviceNode);
	}

	static Service wrap(org.cybergarage.upnp.Service service) {
		if (service == null || service instanceof Service)
			return (Service) service;
		return new Service(service.getServiceNode());
	}

	public StateVariable getStateVariable(String name) {
		return StateVariable.wrap(super.getStateVariable(name));
	}

	public ServiceStateTable getServiceStateTable() {
		ServiceStateTable table = new ServiceStateTable();
		org.cybergarage.upnp.ServiceStateTable vars = super.getServiceStateTable();
		for (int i = 0; i < vars.size(); i++)
			table.add(StateVariable.wrap(vars.getStateVariable(i)));
		return table;
	}
}
