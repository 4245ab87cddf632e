/*
 * Finds devices on the network over UDP. discovering starts a receiver thread on port 2563, builds
 * an XML discovery request signed with a random code and its MD5 digest, waits until the receiver
 * has started its receive loop, then sends one datagram to address on port 2562. The volatile
 * flags isGo and running coordinate the two threads. Replies are added to deviceList by the
 * receiver thread, also after discovering has returned, until threadRun is cleared or the socket
 * fails.
 */
package com.drarano.dsmmedia.udp;

import android.content.Context;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.comm.Xml2Obj;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.DiscoveryRequest;
import com.drarano.dsmmedia.entity.response.DiscoveryResponse;
import com.drarano.dsmmedia.util.ComplexUtil;
import com.drarano.dsmmedia.util.MD5HEXUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class PhoneUdp {
	private int sendPort = 2562;
	private int receivePort = 2563;
	public DiscoveryResponse device;
	public String address = FinalStringEntity.DISCOVERY_ADDRESS;	// where the request goes
	public volatile boolean isGo = false;	// set by the receiver thread, read by the send loop
	public volatile boolean running =true;	// also cleared by a receiver that cannot bind its port
	/**
	 * Keeps the receive loop going; nothing in this class clears it.
	 */
	public boolean threadRun = true;
	public DatagramPacket receivePacket;
	public DatagramSocket receiveSocket;
	/**
	 * Cleared at the start of each search and filled only by the receiver thread.
	 */
	public ArrayList<DiscoveryResponse> deviceList = new ArrayList<DiscoveryResponse>();
	/**
	 * Returns true once the request has been sent and false if any step throws or the receiver
	 * could not bind. It does not wait for replies.
	 */
	public boolean discovering(Context context){
		boolean flag = false;		
		try {
			deviceList.clear();
			this.threadRun = true;
			this.running = true; this.isGo = false;	// a new search sends again once its receiver is ready
			new Thread(reciveDataFromClient).start();
			DatagramSocket socket = new DatagramSocket();
			socket.setSoTimeout(1000);
			
			String randomCode = ComplexUtil.randomCode(FinalStringEntity.RANDOMLENGTH);
			// The digest covers the random code plus a fixed suffix, so the receiver can check the
			// request with the same rule.
			DiscoveryRequest dr = new DiscoveryRequest("Discover", context.getString(R.string.app_name), "1.0", randomCode, MD5HEXUtil.md5(randomCode + "DSM_Remote_App"));
			String outMessage = Obj2Xml.oTx(dr);
			System.out.println(outMessage);
			
			byte data[] = outMessage.getBytes();
			// The destination comes from the public address field, so a caller can change it
			// before calling.
			DatagramPacket packet = new DatagramPacket(data,data.length,InetAddress.getByName(address),sendPort);
			// Busy-waits until the receiver sets isGo, or until a failed bind clears running, and
			// then sends exactly once.
			while(running){
				if(isGo == true){
					socket.send(packet);
					running = false;
				}
			}			
			flag = isGo;	// false when the receiver could not bind its port, so nothing was sent
		} catch (Exception e) {
			flag = false;
		} 
		return flag;
	}
	
	public Runnable reciveDataFromClient = new Runnable() {
		public void run() {
			byte recivedata[] = new byte[1024];//接收数据缓存
			//UDP数据包接收
			try {
				// If another receiver already holds the port, the bind fails and clearing running
				// ends the sender's wait without sending.
				receiveSocket = new DatagramSocket(receivePort);//DatagramSocket 绑定到特定的端口
				receivePacket = new DatagramPacket(recivedata,0,recivedata.length);// 响应报文
			} catch (IOException e2) {
				e2.printStackTrace();
				running = false;
				return;
			}
				//循环中进行数据的接收
				while(threadRun){
					try {
						// Set before each blocking receive, so the first request goes out only
						// after this socket is listening and the reply cannot be missed.
						isGo = true;
						receiveSocket.receive(receivePacket);//接收数据	
						System.out.println((new String(receivePacket.getData(),0,receivePacket.getLength())).replace(">"+"model", " model").replace("httpPort", " httpPort"));
						// The same rewritten text that is printed above is parsed into a
						// DiscoveryResponse.
						DiscoveryResponse dr = (DiscoveryResponse) Xml2Obj.parse(new String(receivePacket.getData(), 0, receivePacket.getLength()).replace(">"+"model", " model").replace("httpPort", " httpPort"),"com.drarano.dsmmedia.entity.response.DiscoveryResponse");
						// The device address comes from the packet's sender, not from the reply
						// body.
						dr.ip = receivePacket.getAddress().getHostAddress();						
						// Replies with no name, or whose name contains either of two model
						// strings, are logged and not listed.
						if(dr.name != null && dr.name.indexOf("DSM312")<0&&dr.name.indexOf("DSM310")<0){
							deviceList.add(dr);
						}else{
							System.out.println("--- PhoneUdp dr.name : " + dr.name);
						}
					}catch(UnknownHostException ex){ //非法的网络地址
							try {
								if (receiveSocket != null){
									receiveSocket.close();
								}
							}catch(Exception e){		
							}
							break;	// the socket is closed, so no receive can follow
					}catch (IOException e){
						try {
							if (receiveSocket != null){
								receiveSocket.close();
							}
						}catch(Exception e2){								
						}
						break;
					}
				}
			}
	};
}
