package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.content.Context;

import com.adobe.dmp.viewer.bootstrapper.bridge.ResponseBase;
import com.adobe.dmp.viewer.bootstrapper.bridge.SocketBridge;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseMarketStatus;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseNewPurchases;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseProductsInfo;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponsePurchase;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponsePurchaseList;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves bridge billing requests through Amazon in-app purchasing. Each asynchronous Amazon
 * request is tracked as an operation keyed by its request id until the matching observer callback
 * finishes it.
 */
public class AmazonBillingController extends AdtSocketBridgeClient
{
	private Offset mOffsetBeginning;
	private boolean getUpdateFromBeginning;// restore purchases from the beginning offset

	private boolean mIsRestoringPurchases;

	private BasePurchasingObserver mPurchasingObserver;
	private boolean mHasObserver;

	/**
	 * Holds pending operations by Amazon request id. An entry exists only between a request being
	 * issued and its callback finishing it.
	 */
	private Map<String, PurchasingOperation> mOperations = new HashMap<String, AmazonBillingController.PurchasingOperation>();

	@Override
	public void setActivity(Activity activity)
	{
		super.setActivity(activity);

		if(mActivity != null)
		{
			mPurchasingObserver = new SdkObserverImpl(mActivity);
		}
		else
		{
			mPurchasingObserver = null;
			mHasObserver = false;
		}

		// The observer is registered here only if init() has already run. This re-registers the
		// new observer when the activity changes after initialization.
		if(mHasObserver)
		{
			PurchasingManager.registerObserver(mPurchasingObserver);
		}
	}

	@Override
	protected void init()
	{
		super.init();

		// Registration happens once. A second init, or a missing observer, only logs.
		if(mPurchasingObserver != null && !mHasObserver)
		{
			mHasObserver = true;
			PurchasingManager.registerObserver(mPurchasingObserver);
		}
		else
		{
			logCritical("Observer missing or registered before initialization. Some messages might've been dropped.");
		}
	}

	@Override
	protected void destroy()
	{
		// Clearing pending operations means callbacks that arrive after destroy find no match and
		// are ignored.
		mPurchasingObserver = null;
		mHasObserver = false;
		mOperations.clear();

		mIsRestoringPurchases = false;

		super.destroy();
	}

	@Override
	public void onRequestPurchase(SocketBridge bridge, String productId, String developerPayload)
	{

		// Without a registered observer no purchase response could arrive, so the bridge is told
		// right away that the purchase failed.
		if(!mHasObserver)
		{
			//no observer. just send a failed message to the callback
			logCritical("No observer registered. Purchasing for " + productId + "failed");
			sendResponseToBridge(new ResponsePurchase(Consts.ResponseCode.RESULT_ERROR.name(), productId));
			return;
		}

		//Do the purchase request
		PurchaseSkuOperation operation = new PurchaseSkuOperation(productId);
		operation.runOperation();

	}

	@Override
	public void onRequestPurchaseList(SocketBridge bridge, boolean fromBeginning)
	{
		if(!mHasObserver)
		{
			//no observer. just send a failed message to the callback
			logCritical("No observer registered. Restoring purchases failed");

			//TODO: try to figure out why. log a critical, for a start
			ResponsePurchaseList response = new ResponsePurchaseList();
			response.mResponseCode = Consts.ResponseCode.RESULT_ERROR.name();
			sendResponseToBridge(response);
			return;
		}

		// Only one restore chain runs at a time. The flag is cleared by
		// onRequestConfirmNotification or by a failed update, not by a successful one.
		if(!mIsRestoringPurchases)
		{
			mIsRestoringPurchases = true;
			getUpdateFromBeginning = fromBeginning;
			PurchasingOperation operation = new GetUserIdOperation();//TODO: if user id is already known, avoid this call
			operation.runOperation();
		}
		else
		{
			logInfo("A restore purchases call is already under way");
		}
	}

	@Override
	public void onRequestMarketStatus(SocketBridge bridge)
	{
		// Market status is always reported as OK, without asking Amazon.
		sendResponseToBridge(new ResponseMarketStatus(Consts.ResponseCode.RESULT_OK.name()));
	}

	@Override
	public void onRequestConfirmNotification(SocketBridge bridge, String notificationId)
	{
		//TODO: when this method is called and when amazon's onPurchaseUpdate callback is called, some of the data might be old.
		mStorageController.saveAmazonOffsets();

		//allow restoring messages to be sent again
		mIsRestoringPurchases = false;
	}

	@Override
	public void onRequestProductsInfo(SocketBridge bridge, Set<String> productIds)
	{
		if(!mHasObserver)
		{
			//no observer. just send a failed message to the callback
			logCritical("No observer registered. Get products info failed");

			//TODO: try to figure out why. log a critical, for a start
			ResponseProductsInfo response = new ResponseProductsInfo();
			response.mResponseCode = Consts.ResponseCode.RESULT_ERROR.name();
			sendResponseToBridge(response);
			return;
		}

		PurchasingOperation operation = new ProductsInfoOperation(productIds);
		operation.runOperation();

	}

	@Override
	public void onRequestSendToBack(SocketBridge bridge)
	{
		mActivity.moveTaskToBack(true);
	}

	/*
	 * HELPERS FOR ENCODING JSONs
	 */

	private static JSONObject encodeReceipt(Receipt receipt)
	{
		Map<String, String> map = new HashMap<String, String>();
		// Receipts are always encoded as purchased. Revoked SKUs are encoded separately as
		// canceled.
		map.put("purchaseState", Consts.PurchaseState.PURCHASED.name());//default state is purchased
		map.put("sku", receipt.getSku());
		map.put("token", receipt.getPurchaseToken());

		SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
		if(receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			// Subscription dates are written as epoch milliseconds in string form.
			map.put("subscriptionStart", Long.toString(subscriptionPeriod.getStartDate().getTime()));

			// The end date is written only when present. An open subscription has a start and no
			// end.
			if(subscriptionPeriod.getEndDate() != null)//TODO: is this null check or empty check?
			{
				map.put("subscriptionEnd", Long.toString(subscriptionPeriod.getEndDate().getTime()));
			}
		}

		return new JSONObject(map);
	}

	private static JSONObject encodeRevokedSku(String sku)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("purchaseState", Consts.PurchaseState.CANCELED.name());
		map.put("sku", sku);

		return new JSONObject(map);
	}

	/*
	 * PURCHASING OPERATIONS. THIS WORKS AS FOLLOWS
	 * 
	 * RUN INITIAL COMMAND
	 * FINISHED OBSERVER - IF RUNNING AND FINISHED NORMALLY, NEXT OPERATION ELSE SEND RESPONSE TO BRIDGE
	 */
	private abstract class PurchasingOperation
	{
		//the request id returned by run()
		private String mRequestId;

		/**
		 * The request id is the key the observer callbacks use to find this operation in
		 * mOperations. A null id means no request was started and no callback will come, so the
		 * operation fails at once.
		 */
		public final void runOperation()
		{
			mRequestId = run();
			if(mRequestId != null)
			{
				mOperations.put(mRequestId, this);
			}
			else
			{
				finish(false);
			}
		}

		/**
		 * The entry is removed before finish() so that a re-run inside finish() registers its new
		 * request id and the old one no longer matches.
		 */
		public final void finishOperation(boolean successful)
		{
			if(mRequestId != null)
			{
				mOperations.remove(mRequestId);
			}
			finish(successful);
		}

		protected abstract String run();

		protected abstract void finish(boolean successful);
	}
	
	/*
	 * PRODUCTS INFO
	 */
	
	private class ProductsInfoOperation extends PurchasingOperation
	{
		//given by bridge
		private List<String> items;
		
		//given by amazon for each item data response
		private Set<String> invalidItems;
		private Set<Item> itemsData;
		
		public ProductsInfoOperation(Collection<String> itemsToQuery)
		{
			// The SKUs are copied because run() removes each batch from this list.
			items = new ArrayList<String>(itemsToQuery);
			invalidItems = new HashSet<String>();
			itemsData = new HashSet<Item>();
		}
		
		//for each operation
		public void addInvalidItems(Collection<String> invalidItems)
		{
			this.invalidItems.addAll(invalidItems);
		}
		
		public void addItemsData(Collection<Item> itemsData)
		{
			this.itemsData.addAll(itemsData);
		}
		
		@Override
		protected String run()
		{
			if(items == null)
			{
				return null;
			}
			else
			{
				Set<String> skus = null;
				
				//request at most 100 skus at a time
				if(items.size() > 100)
				{
					skus = new HashSet<String>(items.subList(0, 100));
					// removeAll also drops any later duplicates of the SKUs in this batch, so a
					// repeated SKU is requested only once.
					items.removeAll(skus);
				}
				else
				{
					// Putting the SKUs in a HashSet drops duplicate SKUs before the request.
					skus = new HashSet<String>(items);
					items.clear();
				}
				return PurchasingManager.initiateItemDataRequest(skus);
			}
		}
		
		@Override
		protected void finish(boolean successful)
		{
			// Batching continues only while every response so far has succeeded. One failure ends
			// the loop and sends an error instead of the partial data.
			if(successful && items.size() > 0)
			{
				//re-run op, get more items
				runOperation();
			}
			else
			{
				//prepare bridge response
				ResponseProductsInfo response = new ResponseProductsInfo();
				
				//compute common data
				JSONArray jsonData = null;
				
				if(successful)//if was successful, we need to package data from each call
				{
					jsonData = new JSONArray();
					try
					{
						if(invalidItems != null)
						{
							for(String iid: invalidItems)
							{
								JSONObject iObject = new JSONObject();
								// SKUs Amazon reports as unavailable are listed with itemType
								// "Invalid" and no other fields.
								iObject.put("itemType", "Invalid");//unavailable skus are marked as invalid
								iObject.put("sku", iid);
								
								jsonData.put(iObject);
							}
						}
						
						if(itemsData != null)
						{
							for(Item data : itemsData)
							{
								JSONObject iObject = new JSONObject();
								iObject.put("itemType", data.getItemType().name());
								iObject.put("sku", data.getSku());
								
								// Optional item fields are left out of the JSON when null, not
								// written as empty values.
								if(data.getPrice() != null)
								{
									iObject.put("price", data.getPrice());
								}
								if(data.getTitle() != null)
								{
									iObject.put("title", data.getTitle());
								}
								if(data.getDescription() != null)
								{
									iObject.put("description", data.getDescription());
								}
								if(data.getSmallIconUrl() != null)
								{
									iObject.put("smallIconUrl", data.getSmallIconUrl());
								}
								
								jsonData.put(iObject);
							}
						}
						
					}
					catch(JSONException e)
					{
						// this is very serious
						logCritical("Error creating the item data JSON");
					}
				}
				
				//set result code
				if(successful)
				{
					response.mResponseCode = Consts.ResponseCode.RESULT_OK.name();
					response.mProductsInfo = jsonData;
				}
				else
				{
					// A null SKU list is reported as a developer error. Any other failure is a
					// general error.
					if(items == null)
					{
						response.mResponseCode = Consts.ResponseCode.RESULT_DEVELOPER_ERROR.name();
					}
					else
					{
						response.mResponseCode = Consts.ResponseCode.RESULT_ERROR.name();
					}
				}

				//fire response
				sendResponseToBridge(response);
			}
		}
	}

	/*
	 * PURCHASES SKU
	 */

	private class PurchaseSkuOperation extends PurchasingOperation
	{
		private String sku;

		private Receipt receipt;
		private String userID;
		
		public PurchaseSkuOperation(String sku)
		{
			this.sku = sku;
		}
		
		public void setReceipt(Receipt receipt)
		{
			this.receipt = receipt;
		}

		public void setUserID(String userID)
		{
			this.userID = userID;
		}

		@Override
		protected String run()
		{
			return PurchasingManager.initiatePurchaseRequest(sku);
		}

		@Override
		protected void finish(boolean successful)
		{
			if(successful)
			{
				ResponseNewPurchases newPurchases = new ResponseNewPurchases();
				// A single purchase is sent with notify id "0". It does not move the stored
				// purchase-updates offset; only the update chain does that.
				newPurchases.mNotifyId = "0";
				//prepare json
				JSONArray data = new JSONArray();
				data.put(encodeReceipt(receipt));
				
				JSONObject purchaseDataPack = new JSONObject();
				
				try
				{
					purchaseDataPack.put("data", data);
					// The bridge format expects these keys, but Amazon purchases fill signedData
					// and signature with empty strings.
					purchaseDataPack.put("signedData", "");
					purchaseDataPack.put("signature", "");
					purchaseDataPack.put("broker", "amazonMarket");
					purchaseDataPack.put("userID", userID);//amazon specific
				}
				catch(JSONException e)
				{
					//this is very serious
					logCritical("Error creating the purchase list JSON");
				}
				
				newPurchases.mPurchaseData = purchaseDataPack;
				//do not save offset here
				
				//fire response
				sendResponseToBridge(newPurchases);
			}
			else
			{
				//inform user about this
				sendResponseToBridge(new ResponsePurchase(Consts.ResponseCode.RESULT_USER_CANCELED.name(), sku));
			}
		}
	}

	/*
	 * GET USER ID OPERATION
	 */

	private class GetUserIdOperation extends PurchasingOperation
	{
		//the result of initiateGetUserIdRequest
		private GetUserIdResponse userId = null;

		public void setUserId(GetUserIdResponse userId)
		{
			this.userId = userId;
		}

		@Override
		protected String run()
		{
			return PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		protected void finish(boolean successful)
		{
			// update user id
			if(successful && userId != null)
			{
				String currentUserID = userId.getUserId();
				logInfo("current User :" + currentUserID);

				//decide if we need to do a full restore
				if(!mStorageController.isRegisteredUser(currentUserID))
				{
					getUpdateFromBeginning = true;
				}
			}
			else
			{
				// If the user id request failed, the restore also falls back to the beginning
				// offset.
				getUpdateFromBeginning = true;
			}

			// either a success or no user. intiate updates
			PurchasingOperation operation = new UpdatePurchasesOperation(getUpdateFromBeginning);
			operation.runOperation();
		}
	}

	/*
	 * UpdatePurchases
	 */

	private class UpdatePurchasesOperation extends PurchasingOperation
	{
		protected Set<Receipt> receipts = new HashSet<Receipt>();
		protected Set<String> revokedSkus = new HashSet<String>();

		protected Offset offset;
		protected boolean done;
		protected String userID;
		
		public UpdatePurchasesOperation(boolean getUpdateFromBeginning)
		{
			if(getUpdateFromBeginning)
			{
				// mOffsetBeginning is assigned only in onSdkAvailable and stays null until that
				// callback has run.
				offset = mOffsetBeginning;
			}
			else
			{
				offset = Offset.fromString(mStorageController.getPurchasesOffset());// used the saved offset
				logInfo("Doing purchaseUpdate from : " + mStorageController.getPurchasesOffset());
			}
		}

		//for each operation
		public void addReceipts(Set<Receipt> receipts)
		{
			this.receipts.addAll(receipts);
		}

		public void addRevokedSkus(Set<String> revokedSkus)
		{
			this.revokedSkus.addAll(revokedSkus);
		}

		//updated when finished
		public void setCompleted()
		{
			done = true;
		}

		public void setUserID(String userID)
		{
			this.userID = userID;
		}

		public void updateOffset(Offset newOffset)
		{
			this.offset = newOffset;
		}

		@Override
		protected String run()
		{
			// After the last page, run() returns null, so runOperation() fails the operation
			// rather than issuing another request.
			if(!done)
			{
				return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
			else
			{
				logCritical("The operation is finished and there's nothing left to execute");
				return null;
			}
		}

		@Override
		protected void finish(boolean successful)
		{
			if(successful)
			{
				if(!done)
				{
					// The offset of each page is stored before the next page is requested, so the
					// stored offset follows the chain as it advances.
					mStorageController.setPurchasesOffset(offset.toString());
					//re-run the op now
					runOperation();
				}
				else
				{
					// the last page's offset is stored too, so a later restore starts after it
					mStorageController.setPurchasesOffset(offset.toString());
					ResponseBase response = asSocketBridgeResponse(true);
					//fire response
					sendResponseToBridge(response);
				}
			}
			else
			{
				//fire error response
				ResponseBase response = asSocketBridgeResponse(false);
				sendResponseToBridge(response);
				// On failure the flag is cleared here because no confirmation will follow. On
				// success it stays set until the bridge confirms.
				mIsRestoringPurchases = false;
			}
		}

		private ResponseBase asSocketBridgeResponse(boolean isSuccess)
		{
			//prepare bridge response variables
			ResponsePurchaseList response = new ResponsePurchaseList();
			JSONObject purchaseDataPack;
			JSONArray data;

			if(isSuccess)
			{
				//set result code
				response.mResponseCode = Consts.ResponseCode.RESULT_OK.toString();

				//prepare json
				data = new JSONArray();
				
				//add purchases to json
				for(Receipt itemReceipt : receipts)
				{
					data.put(encodeReceipt(itemReceipt));
				}
				
				for(String sku: revokedSkus)
				{
					data.put(encodeRevokedSku(sku));
				}
				
				purchaseDataPack = new JSONObject();
				try
				{
					purchaseDataPack.put("data", data);
					purchaseDataPack.put("signedData", "");
					purchaseDataPack.put("signature", "");
					purchaseDataPack.put("broker", "amazonMarket");
					purchaseDataPack.put("userID", userID);//amazon specific
				}
				catch(JSONException e)
				{
					// this is very serious
					logCritical("Error creating the purchase list JSON");
				}
				
				response.mPurchaseData = purchaseDataPack;
			}
			else
			{
				//set result code
				response.mResponseCode = Consts.ResponseCode.RESULT_ERROR.name();
			}

			return response;
		}
	}

	/*
	 * Observer 
	 */
	private class SdkObserverImpl extends BasePurchasingObserver
	{

		public SdkObserverImpl(Context context)
		{
			super(context);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			logInfo("Got a response for purchase " + purchaseResponse.getPurchaseRequestStatus().name());
			String requestId = purchaseResponse.getRequestId();

			PurchasingOperation operation = mOperations.get(requestId);

			// A response with no pending operation is dropped whether it succeeded or failed.
			if(operation == null)
			{
				//TODO: if developerMade applications reuse ids, this might cause problems. taking risk!!!
				//this means no one needs this. success or fail!
				return;
			}
			else if(operation instanceof PurchaseSkuOperation)
			{
				PurchaseSkuOperation sOperation = (PurchaseSkuOperation)operation;
				if(purchaseResponse.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
				{
					//uhoh something failed. operation stops here
					sOperation.finishOperation(false);
				}
				else
				{
					sOperation.setReceipt(purchaseResponse.getReceipt());
					sOperation.setUserID(purchaseResponse.getUserId());
					
					sOperation.finishOperation(true);
				}
			}
			else
			{
				logCritical("Unexpected operation type!");
			}
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode)
		{
			logInfo("Amazon sandbox mode: " + isSandboxMode);

			//set the offset depending on the store mode
			if(isSandboxMode)
			{
				// The sandbox gets an offset parsed from the string "BEGINNING", while production
				// uses the library constant.
				mOffsetBeginning = Offset.fromString("BEGINNING");
			}
			else
			{
				mOffsetBeginning = Offset.BEGINNING;
			}
			
			// The beginning offset is stored before the saved offsets are loaded.
			mStorageController.setBeginningOffset(mOffsetBeginning.toString());
			mStorageController.loadAmazonOffsets();
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response)
		{
			logInfo("Got a response for item data " + response.getItemDataRequestStatus().name());
			String requestId = response.getRequestId();

			PurchasingOperation operation = mOperations.get(requestId);

			if(operation == null)
			{
				//TODO: if developers reuse ids, this might cause problems. taking risk!!!
				//this means no one needs this. success or fail!
				return;
			}
			else if(operation instanceof ProductsInfoOperation)
			{
				ProductsInfoOperation pInfoOperation = (ProductsInfoOperation)operation;
				switch(response.getItemDataRequestStatus())
				{
					// Fall-through is deliberate: a response with unavailable SKUs records them as
					// invalid and then also collects the item data that did come back.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
						pInfoOperation.addInvalidItems(response.getUnavailableSkus());
					case SUCCESSFUL:
						pInfoOperation.addItemsData(response.getItemData().values());
						break;

					// Return here so the finishOperation(true) below is not also called; each
					// callback finishes the operation exactly once.
					case FAILED:
						pInfoOperation.finishOperation(false);
						return;
				}
				
				pInfoOperation.finishOperation(true);
			}
			else
			{
				logCritical("Unexpected operation type!");
			}
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse userIdResponse)
		{
			logInfo("Got a response for userID" + userIdResponse.getUserIdRequestStatus().toString());
			String requestId = userIdResponse.getRequestId();
			
			PurchasingOperation operation = mOperations.get(requestId);

			if(operation == null)
			{
				//this means no one needs this. success or fail!
				return;
			}
			else if(operation instanceof GetUserIdOperation)
			{
				GetUserIdOperation uIdOperation = (GetUserIdOperation)operation;
				if(userIdResponse.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
				{
					//uhoh something failed. operation stops here
					uIdOperation.finishOperation(false);
				}
				else
				{
					uIdOperation.setUserId(userIdResponse);
					uIdOperation.finishOperation(true);
				}
			}
			else
			{
				logCritical("Unexpected operation type!");
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			logInfo("Got a response for purchase lists " + response.getPurchaseUpdatesRequestStatus().name());
			String requestId = response.getRequestId();

			PurchasingOperation operation = mOperations.get(requestId);

			if(operation == null)
			{
				//TODO: if developers reuse ids, this might cause problems. taking risk!!!
				//this means no one needs this. success or fail!
				return;
			}
			else if(operation instanceof UpdatePurchasesOperation)
			{
				UpdatePurchasesOperation upOperation = (UpdatePurchasesOperation)operation;
				
				if(response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
				{
					//uhoh something failed. stop this here. no more executions
					upOperation.finishOperation(false);
				}
				else
				{
					upOperation.addReceipts(response.getReceipts());
					upOperation.addRevokedSkus(response.getRevokedSkus());
					upOperation.updateOffset(response.getOffset());
					
					// No more pages, so the next finish() sends everything accumulated instead of
					// requesting again.
					if(!response.isMore())
					{
						upOperation.setCompleted();
					}
					
					upOperation.setUserID(response.getUserId());
					
					upOperation.finishOperation(true);
				}
			}
			else
			{
				logCritical("Unexpected operation type!");
			}
		}

	}
}
