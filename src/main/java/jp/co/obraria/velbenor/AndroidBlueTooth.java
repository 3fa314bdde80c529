/*
 * Connects a Unity game to Android Bluetooth so that two phones can find each other and exchange
 * text commands. StartBlueTooth stores the player profile and packs it into a comma-separated
 * adapter name. It then either asks the user to turn Bluetooth on, resuming in onActivityResult,
 * or goes straight to getLocalInformation, which starts a listening server thread, requests
 * discoverability and starts a scan. A broadcast receiver reports scanned devices whose name
 * carries the shared prefix, and ConnectRequest starts a client thread toward one of them.
 * Whichever side connects creates the single ReadWriteModel kept in mReadWriteThread: SendData
 * writes through it, and its read loop splits incoming text on the delimiter and forwards each
 * command to Unity.
 */
package jp.co.obraria.velbenor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

/////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * 해당 클래스는 Android BlueToooth 통신을 위한 클래스이다.
 *
 *		-. Singleton Class
 *		-. Socket 통신 
 */
public class AndroidBlueTooth{
	
	/**
	 * Eagerly created singleton; the static onActivityResult reaches the instance state through
	 * this field.
	 */
	public static AndroidBlueTooth mAndroidBlueTooth = new AndroidBlueTooth();
	
	/**
	 * Every UnitySendMessage targets this GameObject; it is only overwritten by a non-null
	 * argument, so a later start may pass null and keep it.
	 */
	String GameObjName 					= null;
	/**
	 * The receiver keeps a scanned device only when the first comma-separated field of its name
	 * equals this string exactly.
	 */
	String UNIQUE_NAME = "MNGK";
	
	/**
	 * StartBlueTooth maps Unity's int through values()[kind], so the constant order is the
	 * contract: 0 NONE, 1 GACHA, 2 TRADE, 3 FRIEND, 4 KIND_NUM.
	 */
	private enum aBT_KIND {
		NONE,
		GACHA,
		TRADE,
		FRIEND,
		KIND_NUM,
	}
	
	aBT_KIND	serviceTypeKind			= aBT_KIND.NONE;
	
	/**
	 * Profile fields persist across StartBlueTooth calls because null arguments leave the previous
	 * value; a field never set is concatenated into messages as the text "null".
	 */
	String 		UserId 						= null;
	String 		LeaderModelId 			= null;
	String 		LeaderLevel 			= null;
	String 		Name 					= null;
	String 		Level 					= null;
	String 		Message 				= null;
	String 		PartyRank 				= null;
	String 		LoginTime 				= null;	
	/**
	 * Profile packed into the adapter name, e.g. "MNGK,u1,m5,10,Bob,20,hi,3"; LoginTime is not
	 * part of it.
	 */
	String		BTNameString			= null;
	
	/**
	 * Appended after every outgoing message and searched for by the read loop, so any payload text
	 * containing it would be cut into two messages there.
	 */
	String msgEnd 						= "<!MSG>";
	
	/**
	 * Only one read/write channel exists at a time; the server or client thread that connects
	 * overwrites this field.
	 */
	ReadWriteModel 			mReadWriteThread 	= null;
	BluetoothServerThread 	mServerThread 		= null;
	BluetoothClientThread 	mClientThread 		= null;
	
	boolean 		isServer 		= false;
	boolean 		isClient 		= false;
	////===========================================================================
	/**
	* get Singleton
	*/
	////===========================================================================
	public static AndroidBlueTooth GetInstance()
	{
		return mAndroidBlueTooth;
	}
	/**
	* Start BlueTooth
	*/
	////===========================================================================
	public void StartBlueTooth(
			String gameObjName, 
			int 	kind,
			String 	userid,
			String 	leaderModelId,
			String 	leaderLevel,
			String 	name,
			String 	level,
			String 	message,
			String 	partyRank,
			String 	loginTime
			)
	{
		Log.d("Unity AN","StartBlueTooth");
		if( gameObjName != null ){GameObjName = gameObjName; }
		// A kind outside 0 to 4 throws ArrayIndexOutOfBoundsException here, after GameObjName is
		// stored but before any profile field is updated.
		serviceTypeKind = aBT_KIND.values()[kind];
		if( userid != null ){ UserId = userid; }
		if( leaderModelId != null ){ LeaderModelId = leaderModelId; }
		if( leaderLevel != null ){ LeaderLevel = leaderLevel; }
		if( name != null ){ Name = name; }
		if( level != null ){ Level = level; }
		if( message != null ){ Message = message; }
		if( partyRank != null ){ PartyRank = partyRank; }
		if( loginTime != null ){ LoginTime = loginTime; }	
				//블루투스 유니크 형식 : MNGK,UserId,LeaderModelId,LeaderLevel,Name,Level,Message,PartyRank
		BTNameString = UNIQUE_NAME+","+UserId+","+LeaderModelId+","+LeaderLevel+","+Name+","+Level+","+Message+","+PartyRank;
		
		// The name string must be built before this call, because getLocalInformation copies it
		// onto the adapter on the enabled path and on the path that resumes after the user turns
		// Bluetooth on.
		checkBluetoothInternal();
	}
	
	
	/**
	* StopSearch
	* BT 검색 중단
	*/
	////===========================================================================
	public void StopSearch()
	{
		Log.d("Unity AN","stopSearch");
		// The default name is captured only once the adapter exists, so if StartBlueTooth never
		// found an adapter, StopSearch leaves the name alone; a null adapter here would mean the
		// default name is null too.
		if(mBTAdapterDefaultName != null){
			mBluetoothAdapter.setName(mBTAdapterDefaultName);
			Log.d("Unity AN","setName: "+mBTAdapterDefaultName);
		}
		
		// Order of teardown: the server stops accepting, the client stops retrying, then the data
		// streams close so the read loop ends; nulling each field lets getLocalInformation create
		// a fresh server thread on the next start.
		if(mServerThread != null)
		{
			mServerThread.cancel();
			mServerThread = null;
		}
		if(mClientThread != null)
		{
			mClientThread.cancel();
			mClientThread = null;
		}
		if(mReadWriteThread != null)
		{
			mReadWriteThread.cancel();
			mReadWriteThread = null;
		}
		if(mBluetoothReceiver != null)
		{
			// Nulling after unregistering prevents a second unregisterReceiver, which Android
			// rejects with IllegalArgumentException, and makes discoverDevices register again next
			// time.
			mActivity.unregisterReceiver(mBluetoothReceiver);
			mBluetoothReceiver = null;
		}
	}

	/**
	* ConnectRequest
	*/
	////===========================================================================
	public void ConnectRequest(int no)
	{
		// no is an index into devices in the order they were sent to Unity via addBTDevice since
		// the last FoundListClear; an index beyond the list throws IndexOutOfBoundsException.
		BluetoothDevice selectedDev = foundDeviceList.get(no);
		Log.d("Unity AN","ConnectRequest:"+no+" [ "+selectedDev.getName()+" - "+selectedDev.getAddress()+" ]");
		
		// The client thread cancels any running discovery itself before connecting, so the scan
		// started by discoverDevices may still be active here.
		mClientThread = new BluetoothClientThread(mActivity.getApplicationContext(),"aaa",selectedDev, mBluetoothAdapter);
		mClientThread.start();
	}

	/**
	* SendData
	*/
	////===========================================================================
	public void SendData(String msg)
	{
		// Before a connection exists the message is dropped without any notice to Unity.
		if(mReadWriteThread != null)
		{
			try {
				// Example: SendData("SSTC") writes "SSTC\n<!MSG>"; the peer strips the delimiter
				// and splits "SSTC\n" into ["SSTC"].
				String sendMsg = msg+"\n"+msgEnd;
				// UTF-8 is a charset every Java runtime supports, so the catch below is not
				// reached in practice.
				byte[] w = sendMsg.getBytes("UTF-8");
				mReadWriteThread.write(w);
				Log.d("Unity AN","WriteData : "+sendMsg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	* 쉐이크 가챠 기능을 가지고 있는 Server일때 client가 shake gacha를 신청한다.
	*/
	////===========================================================================
	public void SendShakeGachaInvite()
	{
		// Layout: command line, then eight profile lines in fixed order; the peer forwards the
		// whole text, command line included, to Unity, which must read fields by line position, so
		// a field containing a newline shifts all later fields.
		String msg = "SSGI\n"+
				UserId+"\n"+
				LeaderModelId+"\n"+
				LeaderLevel+"\n"+
				Name+"\n"+
				Level+"\n"+
				Message+"\n"+
				PartyRank+"\n"+
				LoginTime;
		
		SendData(msg);
		
	}
	
	/**
	* 교환 기능을 가지고 있는 Server일때 Client가 shake trade를 신청한다.
	*/
	////===========================================================================
	public void SendShakeTradeInvite()
	{
		// Same layout as the gacha invite with the SSTI tag; the receiving side routes it to
		// ShakeTradePartnerData.
		String msg = "SSTI\n"+
				UserId+"\n"+
				LeaderModelId+"\n"+
				LeaderLevel+"\n"+
				Name+"\n"+
				Level+"\n"+
				Message+"\n"+
				PartyRank+"\n"+
				LoginTime;
		
		SendData(msg);		
	}
	
	/**
	* 친구 기능을 가지고 있는 Server일때 Client가 shake를 신청한다.
	*/
	////===========================================================================
	public void SendShakeFriendInvite()
	{
		// Same layout again; the receiving side routes SSFI to ShakeFriendPartnerData.
		String msg = "SSFI\n"+
				UserId+"\n"+
				LeaderModelId+"\n"+
				LeaderLevel+"\n"+
				Name+"\n"+
				Level+"\n"+
				Message+"\n"+
				PartyRank+"\n"+
				LoginTime;
		
		SendData(msg);		
	}
	
	/**
	* 선택한 몬스터 정보를 보내준다.
	*/
	////===========================================================================
	public void SendTradeMonster(String strmonster)
	{
		// The peer forwards the whole text, tag line included, to RecvShakeTradeMonsterData.
		String msg = "TMNS\n"+
				strmonster;
		
		SendData(msg);
	}
	
	/**
	* server가 trade에 맞는 몬스터일 경우 , client에게 SSTC메시지를 보낸다.
	*/
	////===========================================================================
	public void SendStartTradeConnect()
	{
		// A tag-only message; the peer forwards "SSTC" to RecvStartTradeConnect.
		String msg = "SSTC";
		SendData(msg);
	}
	
	/**
	* client가 trade를 승인했을 때 최종적으로 tradeId를 보내준다.
	*/
	////===========================================================================
	public void SendStartTradeSuccess(String tradeid)
	{
		// The peer forwards "SSTS\n" plus the id to RecvStartTradeSuccess.
		String msg = "SSTS\n"+
				tradeid;
		SendData(msg);
	}
	
	/**
	* ErrorMessage
	*/
	////===========================================================================
	public void SendErrorMessage(String errorCode)
	{
		// On the receiving side only the fixed text "RecvErrorMessage" reaches Unity; the
		// errorCode line is not forwarded.
		String msg = "SEM\n"+
				errorCode;
		
		SendData(msg);	
	}
	
    
	/**
	* Local member
	*/
    ////===========================================================================
	/**
	* Activity Global Value
	*/
    ////===========================================================================
    private static  Activity mActivity = UnityPlayer.currentActivity;
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    private static final int		FLAG_REQUEST_ENABLE_BT = 1;				
    /**
     * Fetched lazily in checkBluetoothInternal; stays null on a device without Bluetooth.
     */
    private BluetoothAdapter		mBluetoothAdapter = null;
    /**
     * The user's own adapter name, captured before setName first runs; restored by StopSearch and
     * whenever the device stops being discoverable.
     */
    private String					mBTAdapterDefaultName = null;
    private BluetoothReceiver		mBluetoothReceiver = null;
    /**
     * Deduplicated by address; its indices are the ones ConnectRequest expects.
     */
    private ArrayList<BluetoothDevice>	foundDeviceList = new ArrayList<BluetoothDevice>();
    
    /**
	* Android Unity Activity Return
	*/
    ////===========================================================================
	public static void onActivityResult( int requestCode, int resultCode, Intent data ){
		// Must be forwarded the Activity's result; only request code 1 is handled, and any other
		// code or result is ignored.
		Log.d("Unity AN","onActivityResult");
		switch(requestCode){
			case FLAG_REQUEST_ENABLE_BT :
				Log.d("Unity AN","onActivityResult_FLAG_REQUEST_ENABLE_BT");
				// On OK the startup flow that checkBluetoothInternal paused continues into
				// getLocalInformation; on cancel Unity is only told and nothing else starts.
				if(resultCode == Activity.RESULT_OK){
						UnityPlayer.UnitySendMessage(mAndroidBlueTooth.GameObjName, "BluetoothMessage", "BT Device has been turned on.");

	                	mAndroidBlueTooth.getLocalInformation();	
				}else if (resultCode == Activity.RESULT_CANCELED){
						UnityPlayer.UnitySendMessage(mAndroidBlueTooth.GameObjName, "BluetoothMessage", "BT Device is disabled.");
				}
                
				break;
			}
		}
    /**
     * Check the Bluetooth adapter.
     */
    ////===========================================================================
    private void checkBluetoothInternal()
    {
        //블루투스 장비 사용 확인
        if (mBluetoothAdapter == null)
        {
            // Fetched once; later calls reuse the same adapter and never re-read the default name.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null)
            {
                mBTAdapterDefaultName = mBluetoothAdapter.getName();
            }
            Log.d("Unity AN","getDefaultAdapter: "+mBTAdapterDefaultName);
        }
        if (mBluetoothAdapter == null) 
        {
                // Without an adapter the flow stops here and nothing else is started.
                UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "BtNoSupport");
        } 
        else 
        {
             if (mBluetoothAdapter.isEnabled()) 
             {
            	 UnityPlayer.UnitySendMessage(GameObjName , "BluetoothMessage","BT Device Status: Enabled.");
            	 getLocalInformation();

             } 
             else 
             {
                UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "BtOff");
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The flow resumes in onActivityResult, which answers to request code 1.
                mActivity.startActivityForResult(enableBTIntent, FLAG_REQUEST_ENABLE_BT);
             }
         }
    }
    
    ////===========================================================================
    /**
     * Get local information.
     */
    ////===========================================================================
    private void getLocalInformation()
    {
    	// Requires a non-null, enabled adapter; it is only reached from the two paths that have
    	// checked this.
    	UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "Checking own BT device scan mode... " + mBluetoothAdapter.getName()+":"+mBluetoothAdapter.getAddress());
    	
    	//블루투스 유니크 형식 : MNGK,UserId,LeaderModelId,LeaderLevel,Name,Level,msg,PartyRank
    	mBluetoothAdapter.setName(BTNameString);
    	// A new server thread is created only when the field is null; after one accepted
    	// connection the thread has ended but the field stays set until StopSearch clears it, so
    	// no new listener starts before then.
    	Log.d("Unity AN","setName:"+BTNameString);
        // 서버쓰레드가 없으면 새롭게 생성
    	if(mServerThread == null)
        {
    		mServerThread = new BluetoothServerThread(mActivity.getApplicationContext(),"aaa", mBluetoothAdapter);
    		mServerThread.start();
        }
         // The server is already listening before discoverability is requested, so a peer that
         // finds this device can connect at once.
         discoverableOn();
         discoverDevices();
    }

    ////===========================================================================
    /**
     * Check the Discoverable enabled.
     */
    ////===========================================================================
    private void discoverableOn()
    {
    	// When already connectable and discoverable no prompt is shown; otherwise the system
    	// dialog asks for 900 seconds (15 minutes).
    	if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
    	{
    		Log.d("Unity AN","SCAN_MODE_CONNECTABLE_DISCOVERABLE");
    	}
    	else
    	{
    		Intent discoverableOn = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        	discoverableOn.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 900);
        	mActivity.startActivity(discoverableOn);
        	Log.d("Unity AN","SCAN_MODE_REQUEST_DISCOVERABLE");
    	}
    }
    
    ////===========================================================================
    /**
     * Discover devices.
     */
    ////===========================================================================
    private void discoverDevices()
    {
    	// Every call restarts the scan from scratch, cancelling one already in progress.
    	UnityPlayer.UnitySendMessage(GameObjName , "BluetoothMessage", "Searching Bluetooth devices...");
    	// If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {    
             mBluetoothAdapter.cancelDiscovery();
        }
       
       
        // foundDeviceList를 리셋한후 Receiver를 등록하고, discover 시작
        foundDeviceList.clear();
        // The local list and Unity's list are cleared in the same step, which keeps ConnectRequest
        // indices aligned with what Unity shows.
        UnityPlayer.UnitySendMessage(GameObjName , "BluetoothMessage", "FoundListClear");
       
        // Registered once; the filter includes scan-mode changes so the receiver can swap the
        // adapter name.
        if(mBluetoothReceiver == null)
        {
        	
        	mBluetoothReceiver = new BluetoothReceiver();
        	IntentFilter filter = new IntentFilter();
    		
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			
			mActivity.registerReceiver(mBluetoothReceiver, filter);
        }
        // Discovery runs asynchronously; results arrive through the receiver's ACTION_FOUND
        // branch.
        mBluetoothAdapter.startDiscovery();
    }

    /**
	* Receiver
	*/
    ////===========================================================================
    class BluetoothReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs on the main thread, so every branch
			// below is sequential with other main-thread work.
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
			{
				// modeString stays null for a mode not listed below; it is used only for logging.
				int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
				String modeString = null;
				switch (mode)
				{
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
						modeString = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
						
					break;
					case BluetoothAdapter.SCAN_MODE_NONE:
						modeString = "SCAN_MODE_NONE";
					break;
					case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
						modeString = "SCAN_MODE_CONNECTABLE";
					break;
				}
				
				Log.d("Unity AN","ACTION_SCAN_MODE_CHANGED: " + modeString);
				
				// The name follows discoverability: once the device stops being discoverable, for
				// example when the 900 seconds run out, the user's name returns; it switches back
				// to the profile name when discoverable again.
				if( mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				{
					mBluetoothAdapter.setName(mBTAdapterDefaultName);
					Log.d("Unity AN","setName: "+mBTAdapterDefaultName);
				}else{
					mBluetoothAdapter.setName(BTNameString);
					Log.d("Unity AN","SearchOn:"+BTNameString);
				}
			}
			
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				UnityPlayer.UnitySendMessage(GameObjName , "BluetoothMessage", "SearchOn");
			}
			
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				UnityPlayer.UnitySendMessage(GameObjName , "BluetoothMessage", "SearchOff");
			}
			
			// ACTION_FOUND can fire more than once for the same device; the address loop below
			// keeps the list free of duplicates.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{	
				boolean find = false;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// if new device
				for(BluetoothDevice dv : foundDeviceList)
				{
					if(dv.getAddress().equals(device.getAddress()))
					{
						find = true;
						break;
					}
				}
				if(!find)
				{
					String deviceName = device.getName();
					Log.d("Unity AN","found device: "+deviceName);
					// A nameless device is not added, so a later ACTION_FOUND that carries its
					// name can still add it.
					if(deviceName == null){ return;}
					// "MNGK,u1,m5" splits to first field "MNGK" and is kept; "MNGKX,..." or a name
					// with no comma gives a different first field and is skipped.
					String[] arrayNameInfo = deviceName.split(",");
					if(arrayNameInfo[0].equals(UNIQUE_NAME))
					{
						foundDeviceList.add(device);
						// The full advertised name goes to Unity so it can read the profile fields
						// from it.
						UnityPlayer.UnitySendMessage(GameObjName , "addBTDevice", deviceName);
						Log.d("Unity AN","addBTDevice: "+deviceName);
					}
				}	
			}
		}
    }
    
/**
	* class Variable & inner class
	*/
    ////===========================================================================
    public class ReadWriteModel extends Thread{

    	/**
    	 * Streams are taken once in the constructor; if getInputStream throws, both stay null.
    	 */
    	public InputStream in = null;
    	public OutputStream out = null;

    	public ReadWriteModel (Context context, BluetoothSocket socket, String myNum){
    		try {
    			// 소켓에서 입출력 스트림을 얻어낸다
    			in = socket.getInputStream();
    			out = socket.getOutputStream();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	}

    	public void cancel()
    	{
    		// Closing the input stream is what makes a blocked read in run fail with IOException
    		// and end the loop.
    		try {
    			in.close();
    			out.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// 읽기 대기 중인 쓰레드를 깨운다
    		interrupt();
    	}

    	/**
    	 * Called from SendData on the caller's thread while run reads on this thread; a failed
    	 * write is reported as SendFailed and the connection is left as it is.
    	 */
    	public void write(byte[] buf){
    		try {
				out.write(buf);
	    		Log.d("Unity AN","write ok");
			} catch (IOException e) {
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "SendFailed");
			}
    		
    		
    	}

    	/**
    	 * The loop ends on end-of-stream (-1) or an IOException from a remote disconnect or
    	 * cancel; Unity receives no message when it ends.
    	 */
    	public void run() {
    		// read
    		char[] buf = new char[1024];          // 수신 버퍼 메모리
    		// 멀티바이트 문자가 read 경계에서 잘려도 깨지지 않도록 스트림 단위로 디코딩한다
    		Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
    		StringBuilder packet = new StringBuilder(); // 한 패킷 어셈블을 위한 스트링버퍼

    		try {
    			while (true) {
    				// One read may return part of a message, or several messages at once.
    				int count = reader.read(buf);      // 입력 스트림에서 읽어들임
    				if (-1 == count) {
    					break;
    				}
    				// 한번 기록해두고 buf는 재활용
    				packet.append(buf, 0, count);

    				// 패킷 끝엔 <!MSG> 라는 구분자가 붙어있다. 
    				int idx;
    				// Drains every complete message now buffered and keeps the rest; e.g.
    				// "SSTC\n<!MSG>TMN" gives idx 5, s "SSTC\n", and deleting 11 characters leaves
    				// "TMN" for the next read.
    				while ((idx = packet.indexOf(msgEnd)) != -1) {
    					// 여튼 끝이긴 하다
    					// 일단 저 위에 스트링만 남기고 나머지는 다시 리셋하여 다음 패킷을 쌓기 시작한다.
    					String s = packet.substring(0, idx);
    					packet.delete(0, idx + msgEnd.length());

    					// 버퍼가 커서 연속으로 패킷이 들어오면 위의 read() 함수가 한 패킷이 온전히 처리되는 것을 보장하지 않는다.
    					// 특히나 파일과 같은 조각이 많이 일어나는 상황에서 두개 이상의 패킷이 수신되어 복사될 수 있다.

    					// 복사되어 온 패킷마다 분류해들어야 되는데 스트링 내에는 개행이 제대로 들어가줄 아니까
    					// 개행을 기준으로 메시지를 분류하기로 한다.
    					// 잘라진 최초의 메시지가 명령어문이다.

    					final int CMD_PARAMETER_INDEX = 0;
    					// Limit 0 drops trailing empty strings, so "SSTC\n" becomes ["SSTC"]; an
    					// empty message gives [""], which matches no command.
    					String[] recvlist = s.split("\n", 0);
    					Log.d("Unity AN","recvlist[0] : "+recvlist[CMD_PARAMETER_INDEX]);
    					Log.d("Unity AN","rcv : "+s);
    					
    					// Commands not listed below are ignored; "md" and "SSGI" both reach
    					// ShakeGachaPartnerData with the full text.
    					if(recvlist[CMD_PARAMETER_INDEX].equals("md"))
    					{
    		        		UnityPlayer.UnitySendMessage(GameObjName, "ShakeGachaPartnerData", s);
    					}
    					else if(recvlist[CMD_PARAMETER_INDEX].equals("SSGI"))
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "ShakeGachaPartnerData", s);
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("STSG")) {
    				    
    				    	// Some commands forward only a fixed label to Unity, not the received
    				    	// text.
    				    	UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "StartShakeGacha");
    						
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("STSGE")) {
    						
    				    	UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "StartShakeGachaEnd");
    				    	
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SSTI")) 
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "ShakeTradePartnerData", s);	
    					}	
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("TMNS")) 
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "RecvShakeTradeMonsterData", s);	
    					}	
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SSTC")) 
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "RecvStartTradeConnect", s);	
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SSTS")) 
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "RecvStartTradeSuccess", s);	
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SSFI"))
    					{
    						UnityPlayer.UnitySendMessage(GameObjName, "ShakeFriendPartnerData", s);
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("RSSF")) {
    						
    						UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "RecvRequestStartShakeFriend");
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SSSFE")) {
    						
    						UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "RecvStartShakeFriendEnd");
    					}
    					else if (recvlist[CMD_PARAMETER_INDEX].equals("SEM")) {
    						
    						UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "RecvErrorMessage");
    					}
    					
    				}// 패킷이 있었음
    			}//while
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		Log.d("Unity AN","ReadWriteModel run end");
    	}
    }
    
    public class BluetoothClientThread extends Thread 
    {
    	private Context 				mContext	= null;
    	/**
    	 * Must equal the server thread's UUID, or the RFCOMM connection cannot find the service.
    	 */
    	public  UUID 					MY_UUID		= UUID.fromString("00808121-0430-1010-8080-0080FFBBCCEE");
    	private BluetoothSocket 		clientSocket = null;
    	private BluetoothDevice 		mDevice = null;
    	private BluetoothAdapter 		myClientAdapter = null;
    	public String					myNumber = null;
    	
    	public BluetoothClientThread(Context context, String myNum, BluetoothDevice device,BluetoothAdapter btAdapter){
    		mContext = context;
    		BluetoothSocket tmpSock = null;
    		myClientAdapter = btAdapter;
    		myNumber = myNum;
    		mDevice = device;
    		
    		try {
    			// If creating the socket fails, clientSocket stays null and run reports
    			// ConnectFailed.
    			tmpSock = device.createRfcommSocketToServiceRecord(MY_UUID);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		clientSocket = tmpSock;
    		Log.d("Unity AN","BTClient Init");
    	}

    	public void run() {
    		Log.d("Unity AN","BTClient run start");
    		int count = 0 ;
    		// If cancelDiscovery returns false, or the 900 ms pause is interrupted, the thread
    		// ends without telling Unity.
    		if(myClientAdapter.isDiscovering()){
    			if (!myClientAdapter.cancelDiscovery()) {
    				Log.d("Unity AN","error myClientAdapter cancelDiscovery");
    				return;
    			}
    			Log.d("Unity AN","myClientAdapter cancelDiscovery");
    			try {
    				sleep(900);
    			} catch (InterruptedException e1) {
    				e1.printStackTrace();
    				Log.d("Unity AN","error sleep");
    				return;
    			}
    		}

    		if (clientSocket == null) {
    			UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "ConnectFailed");
    			return;
    		}
    		// Up to five retries: failures at count 0 to 4 retry, and the failure at count 5
    		// reports ConnectFailed, so at most six connect attempts with about five seconds of
    		// waiting.
    		while (true) {
    			try {
    				clientSocket.connect();
    			} catch (IOException e) {
    				if(count<5){
    					Log.d("Unity AN","BTClient error Retry:"+e.getMessage());
    					// 실패한 소켓은 다시 쓸 수 없으니 닫고, 잠시 기다렸다가 새 소켓으로 재시도한다
    					try {
    						clientSocket.close();
    						sleep(1000);
    						clientSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
    					} catch (IOException e1) {
    						// If recreating the socket throws, clientSocket is still the closed
    						// one, so the next connect fails and uses up another retry.
    						e1.printStackTrace();
    					} catch (InterruptedException e1) {
    						Log.d("Unity AN","BTClient cancel");
    						return;
    					}
    				}else{
    					UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "ConnectFailed");
    					try {
    						clientSocket.close();
    						Log.d("Unity AN","BTClient close:"+e.getMessage());
    						break;
    					} catch (IOException e1) {
    						e.printStackTrace();
    						break;
    					}
    				}
    				count++;
    				continue;
    			}

    			// 연결이 되면 소켓을 인자로 하여 통신을 위한 쓰레드를 생성
    			mReadWriteThread = new ReadWriteModel(mContext,clientSocket,myNumber);
    			mReadWriteThread.start();
    			isClient = true;
    			UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "isConnect");
    			UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "ConnectFriend");
    			break;
    		}
    	}
    	/**
    	 * Closing the socket makes a blocking connect throw; the retry path then sleeps with the
    	 * interrupt flag set, gets InterruptedException at once and returns.
    	 */
    	public void cancel(){
    		try {
    			if (clientSocket != null) {
    				clientSocket.close();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// 재시도 대기 중이면 깨워서 끝낸다
    		interrupt();
    	}
    }

    public class BluetoothServerThread extends Thread {

    	/**
    	 * Must equal the client's UUID; "Pluto" is the service record name registered with it.
    	 */
    	public UUID MY_UUID = UUID.fromString("00808121-0430-1010-8080-0080FFBBCCEE");
    	private Context mContext = null;
    	private BluetoothServerSocket servSock = null;
    	public BluetoothAdapter myServerAdapter =null;
    	public String myNumber = null;
    	/**
    	 * Distinguishes an accept failure caused by cancel from an unexpected one.
    	 */
    	private boolean running;

    	public BluetoothServerThread(Context context, String myNum, BluetoothAdapter btAdapter) {
    		mContext = context;
    		BluetoothServerSocket tmpServSock = null;
    		myServerAdapter = btAdapter;
    		myNumber = myNum;
    		running = true;
    		try {
    			tmpServSock = myServerAdapter.listenUsingRfcommWithServiceRecord(
    						"Pluto", MY_UUID);
    		} catch (IOException e) {
    			Log.d("Unity AN","BTServer IOException:"+e.getMessage());
    			e.printStackTrace();
    		}
    		servSock = tmpServSock;
    		Log.d("Unity AN","BTServerInit");
    	}

    	public void run() {
    		BluetoothSocket receivedSocket = null;
    		Log.d("Unity AN","BTServer run start");
    		// If listening failed, servSock is null and run returns at once, while the thread
    		// stays in mServerThread.
    		while (running && servSock != null) {
    			
    			try {
    				// Blocks until a peer connects or the socket is closed.
    				receivedSocket = servSock.accept();
    			} catch (IOException e) {
    				Log.d("Unity AN","BTServer error");
    				// cancel()로 끝난 것이 아니면 소켓을 닫고, 다음 StartBlueTooth에서 서버쓰레드를 새로 만든다
    				if (running) {
    					// On an unexpected failure the thread clears mServerThread itself so the
    					// next getLocalInformation starts a new listener.
    					cancel();
    					mServerThread = null;
    				}
    				return;
    			}
    			if (receivedSocket != null) {
    				// 연결된 소켓으로 통신 쓰레드를 생성
    				Log.d("Unity AN","BTServer ReceivedSocket");
    				mReadWriteThread = new ReadWriteModel(mContext,receivedSocket,myNumber);
    				mReadWriteThread.start();
    				isServer = true;
    				UnityPlayer.UnitySendMessage(GameObjName, "BluetoothMessage", "isConnect");
    				
    				try {
    					// The listening socket closes after the first connection, so each server
    					// thread serves only one peer.
    					servSock.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				break;
    			}
    		}
    	}

    	public void cancel() {
    		// Cleared before closing so the IOException from the unblocked accept takes the return
    		// path without nulling mServerThread; StopSearch does that itself.
    		running = false;
    		try {
    			if (servSock != null) {
    				servSock.close();
    			}
    		} catch (IOException e) {
    		}
    	}
    }
}
