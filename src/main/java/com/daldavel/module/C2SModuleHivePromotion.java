/*
 * Bridges requests from a caller to the promotion library, taking either JSON text or a
 * C2SModuleArgument map. Each static entry point comes in four overloads: the String forms parse
 * JSON with gson, the single-argument forms pass a null handler, and the two-argument form does
 * the work. When no completion handler is given, a default one forwards the result to
 * delegate.C2SModuleResult, tagged with that call's C2SModuleApi id. Input problems come back at
 * once as a C2SModuleError with a code. Library results arrive later through the handler, either
 * held directly by a listener or stored in C2SModule.completionHandlerList and fetched by Pop, and
 * getHiveError turns library failures into module error codes.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every public operation is static and keeps no state of its own. It relies on social ids, gson,
 * delegate and completionHandlerList, which are referenced here without being declared in this
 * class.
 */
public class C2SModuleHivePromotion extends C2SModule{
    /**
     * Returns an empty C2SModuleError, which is the value every method in this class returns on
     * success.
     */
    public C2SModuleError initialize(C2SModuleArgument arg){
        boolean showLog = arg.getBoolean("showLog");

        return new C2SModuleError();
    }

    /**
     * A null or empty string leaves the argument null, so it is treated like an empty map. Text
     * gson cannot parse is returned as InvalidJsonFormat carrying the parser's message, before any
     * other work is done.
     */
    public static  C2SModuleError GetOfferwallState(String args)
    {
        C2SModuleArgument arg = null;
        if( args != null && !args.isEmpty() )
        {
            try {
                arg = gson.fromJson( args, C2SModuleArgument.class );
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(arg);
    }

    /**
     * Parses the same way as the one-argument form, but carries the caller's handler through
     * instead of the default one.
     */
    public static  C2SModuleError GetOfferwallState(String args, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument arg = null;
        if( args != null && !args.isEmpty() )
        {
            try {
                arg = gson.fromJson( args, C2SModuleArgument.class );
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(arg, handler);
    }

    /**
     * A null handler makes the full overload install the default handler, which reports through
     * the delegate.
     */
    public static  C2SModuleError GetOfferwallState(C2SModuleArgument arg)
    {
        return GetOfferwallState(arg, null);
    }
    /**
     * Answers synchronously: the handler is called before this method returns, and the argument
     * map is never read.
     */
    public static  C2SModuleError GetOfferwallState(C2SModuleArgument inputArg, C2SModuleCompletionHandler completionHandler)
    {
        if(inputArg == null){
            inputArg = new C2SModuleArgument();
        }
        // With no handler, results go to delegate.C2SModuleResult tagged
        // HivePromotionGetOfferwallState so the receiver can match them to this call. The same
        // pattern appears in each method that reports results.
        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetOfferwallState, arg, err);
                }
            };
        }

        Promotion.OfferwallState offerwallState = PromotionImpl.INSTANCE.getOfferwallState();
        // Numeric state codes reported to the caller
        int offerwallStateStatus;
        // Comparisons use == on enum constants. ENABLED is reported as -14 and DISABLED as -15,
        // and any other state, including a null return, falls through to -1.
        if(offerwallState == Promotion.OfferwallState.ENABLED){
            offerwallStateStatus = -14;
        }else if(offerwallState == Promotion.OfferwallState.DISABLED){
            offerwallStateStatus = -15;
        }else{
            offerwallStateStatus = -1;
        }

        C2SModuleArgument delegateArg = new C2SModuleArgument();
        // The result map carries only the key offerwallState, holding one of the three integers
        // chosen above.
        delegateArg.put("offerwallState", offerwallStateStatus);

        // A null error tells the handler the call succeeded. The returned empty error only says
        // the request was accepted.
        completionHandler.onComplete(delegateArg, null);
        return new C2SModuleError();
    }



    /**
     * A parse failure returns InvalidJsonFormat and the handler is never called. Otherwise the
     * parsed map goes to the full overload with the default handler.
     */
    public static C2SModuleError Info(String jsonStringArg)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(argument, null);
    }

    /**
     * Parses the same way, then passes the caller's handler to the full overload.
     */
    public static C2SModuleError Info(String jsonStringArg, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(argument, handler);
    }

    /**
     * Uses the default handler, so the result reaches the delegate tagged HivePromotionInfo.
     */
    public static C2SModuleError Info(C2SModuleArgument argument)
    {
       return Info(argument, null);
    }

    /**
     * Validation failures are returned directly and never reach the handler. Once a library
     * request has started, the return value is an empty error and the real outcome arrives later
     * through the handler.
     */
    public static C2SModuleError Info(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler)
    {
        if(argument == null){
            argument = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionInfo, arg, err);
                }
            };
        }

        // Requires social.vid. Without it the call fails with NeedLogin before the type is
        // checked.
        if(social.vid == null){
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        String callViewType = argument.getString("type");

        // TextUtils.isEmpty treats both a missing key and an empty string as absent, so either
        // fails with InvalidArg.
        if(TextUtils.isEmpty(callViewType)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        Promotion.PromotionCustomType customType = null;

        // For badge the handler is stored under HivePromotionInfo before the request is made, so
        // it is already in place whenever the listener calls Pop with the same key. A badge
        // request needs no contentKey.
        if("badge".equals(callViewType)){
            C2SModule.completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);
            PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI arg1, ArrayList<Promotion.PromotionBadge> arg2) {
                    if (arg1.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "badge");

                        // Each badge is converted with toJSON and the array is sent as text under
                        // data. Two badges give the text of a two-element JSON array, and an empty
                        // list gives the text of an empty array.
                        JSONArray jsonArray = new JSONArray();
                        try{
                            for(int i=0; i<arg2.size();i++){
                                jsonArray.put(i, arg2.get(i).toJSON());
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        delegateArg.put("data", jsonArray.toString());

                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);

                    } else {
                        // On failure the stored handler is popped with a null argument and the
                        // error that getHiveError maps from the library code.
                        C2SModuleError err = getHiveError(arg1);
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, err);
                    }
                }
            });

        }else if("customView".equals(callViewType)
                || "customBoard".equals(callViewType)
                || "direct".equals(callViewType)
                || "spot".equals(callViewType)){
            // The four custom kinds all need a contentKey naming the content to look up. An empty
            // key fails with InvalidArg before any handler is stored.
            String contentKey = argument.getString("contentKey");

            if(TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            // Maps the type string onto the library's PromotionCustomType; for example, spot
            // becomes SPOT and customBoard becomes BOARD.
            if ("customView".equals(callViewType)){
                customType = Promotion.PromotionCustomType.VIEW;
            }else if("customBoard".equals(callViewType)){
                customType = Promotion.PromotionCustomType.BOARD;
            }else if("direct".equals(callViewType)){
                customType = Promotion.PromotionCustomType.DIRECT;
            }else if("spot".equals(callViewType)){
                customType = Promotion.PromotionCustomType.SPOT;
            }

            if (customType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            // callViewType is copied into a final local so the anonymous listener can echo it back
            // under the type key.
            final String viewType = callViewType;
            // The handler is stored only after every check passes, so a rejected call never leaves
            // a handler waiting in completionHandlerList.
            C2SModule.completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);

            PromotionImpl.INSTANCE.getViewInfo(customType, contentKey, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI arg1, ArrayList<Promotion.PromotionViewInfo> arg2) {

                    if (arg1.isSuccess()) {

                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", viewType);

                        JSONArray jsonArray = new JSONArray();
                        try{
                            for(int i=0; i<arg2.size();i++){
                                jsonArray.put(i, arg2.get(i).toJSON());
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        delegateArg.put("data", jsonArray.toString());

                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);

                    } else {
                        // Failure is handled the same way as for badges: a null argument plus the
                        // mapped error.
                        C2SModuleError err = getHiveError(arg1);
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, err);
                    }
                }
            });
        }else{
            // Any other type, such as news, is not an info kind. It fails with InvalidArg and
            // nothing is stored.
            return new C2SModuleError("no info type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }


    /**
     * Parses the same way as the other String entry points, then uses the default handler tagged
     * HivePromotionShow.
     */
    public static C2SModuleError Show(String jsonStringArg)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(argument, null);
    }

    /**
     * Parses the same way, then passes the caller's handler to the full overload.
     */
    public static C2SModuleError Show(String jsonStringArg, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(argument, handler);
    }

    public static C2SModuleError Show(C2SModuleArgument argument)
    {
        return Show(argument, null);
    }

    /**
     * Unlike Info, this method does not use completionHandlerList. Each listener captures the
     * handler directly and may call it several times, once per view event, for example open and
     * later close.
     */
    public static C2SModuleError Show(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler)
    {
        if(argument == null){
            argument = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionShow, arg, err);
                }
            };
        }

        // Requires social.vid, the same as Info. A missing id returns NeedLogin before the type is
        // checked.
        if(social.vid == null){
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        final String callType = argument.getString("type");
        // onGameWindow is read here but used only by the custom content branch, where it is passed
        // inverted.
        boolean onGameWindow = argument.getBoolean("onGameWindow");

        if (TextUtils.isEmpty(callType)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }
        try{
            argument.getString("queryData");
        }catch(Exception e){
            e.printStackTrace();
        }

        // news, notice and banner share one listener. They are shown through either showNews or
        // showPromotion, depending on menu.
        if ("news".equals(callType) || "notice".equals(callType) || "banner".equals(callType)) {
            Promotion.PromotionViewType promotionViewType = null;

            if(callType.equals("news")) {
                promotionViewType = Promotion.PromotionViewType.NEWS;
            } else if(callType.equals("notice")) {
                promotionViewType = Promotion.PromotionViewType.NOTICE;
            } else if(callType.equals("banner")) {
                promotionViewType = Promotion.PromotionViewType.BANNER;
            }

            if (promotionViewType == null) {
                return new C2SModuleError("promotionViewType is null.", C2SModuleError.Code.InvalidArg);
            }

            // forced reaches showPromotion only, because the showNews call does not take it.
            boolean forced = argument.getBoolean("forced");

            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // The listener splits events into two groups. Playback start and finish go to the
            // delegate as HivePromotionPlayback on the main thread, bypassing the completion
            // handler. Open, close and goback go to the handler together with the caller's
            // original type string.
            Promotion.PromotionViewListener pvl = new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI arg1, Promotion.PromotionViewResultType arg2) {

                    if (arg1.isSuccess()) {
                        if(arg2.equals(Promotion.PromotionViewResultType.START_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");

                            // runOnUiThread runs the delegate call at once if already on the main
                            // thread; otherwise it posts the call there, so the event may be
                            // delivered after the listener returns.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });

                        }else if(arg2.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        }else{
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);

                            // A success result other than the three checked leaves state unset, so
                            // the handler receives only the type key.
                            if(arg2.equals(Promotion.PromotionViewResultType.OPENED)){
                                delegateArg.put("state", "open");
                            }else if(arg2.equals(Promotion.PromotionViewResultType.CLOSED)){
                                delegateArg.put("state", "close");
                            }else if(arg2.equals(Promotion.PromotionViewResultType.GOBACK)){
                                delegateArg.put("state", "goback");
                            }
                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        // Failures pass a null argument and the mapped error straight to the
                        // captured handler.
                        C2SModuleError err = getHiveError(arg1);
                        handlerForCompletion.onComplete(null, err);
                    }
                }
            };
            String menu = argument.getString("menu");
            // giftPidList is a comma-separated string of integers, and entries that
            // Integer.parseInt rejects are dropped. So 101,abc,202 becomes [101, 202], and 101,
            // 202 keeps only 101, because the leading space makes the second entry fail.
            String giftPidListString = argument.getString("giftPidList");
            ArrayList<Integer> giftPidList = null;
            // An absent or empty string leaves the list null rather than empty.
            if(!TextUtils.isEmpty(giftPidListString)){
                giftPidList = new ArrayList<>();
                for(String pid : giftPidListString.split(",")) {
                    try{
                        giftPidList.add(Integer.parseInt(pid));
                    }catch(Exception e){
                        // entries that are not numbers are skipped
                    }

                }
            }
            // Only NEWS with a non-empty menu goes to showNews together with the gift list. Every
            // other case, including news without a menu, goes to showPromotion, which does not
            // receive the gift list.
            if(promotionViewType == Promotion.PromotionViewType.NEWS && !TextUtils.isEmpty(menu)){
                Promotion.INSTANCE.showNews(menu, giftPidList, pvl);
            }else{
                PromotionImpl.showPromotion(promotionViewType, forced, null, pvl);
            }

        } else if ("customView".equals(callType)
                || "customBoard".equals(callType)
                || "spot".equals(callType)
                || "direct".equals(callType)) {

            // Follows the same contentKey rule as Info. The switch below maps the same four
            // strings to the same custom types as Info does.
            String contentKey = argument.getString("contentKey");

            if(TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            Promotion.PromotionCustomType customType = null;

            switch (callType){
                case "customView":
                    customType = Promotion.PromotionCustomType.VIEW;
                    break;
                case "customBoard":
                    customType = Promotion.PromotionCustomType.BOARD;
                    break;
                case "direct":
                    customType = Promotion.PromotionCustomType.DIRECT;
                    break;
                case "spot":
                    customType = Promotion.PromotionCustomType.SPOT;
                    break;
            }

            if (customType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            // The inverted !onGameWindow is what reaches showCustomContents, so a caller sending
            // onGameWindow true passes false. Listener events are handled exactly as in the news
            // branch above.
            PromotionImpl.showCustomContents(customType, contentKey, !onGameWindow, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI arg1, Promotion.PromotionViewResultType arg2) {

                    if (arg1.isSuccess()) {
                        if(arg2.equals(Promotion.PromotionViewResultType.START_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });

                        }else if(arg2.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        }else{
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);

                            if(arg2.equals(Promotion.PromotionViewResultType.OPENED)){
                                delegateArg.put("state", "open");
                            }else if(arg2.equals(Promotion.PromotionViewResultType.CLOSED)){
                                delegateArg.put("state", "close");
                            }else if(arg2.equals(Promotion.PromotionViewResultType.GOBACK)){
                                delegateArg.put("state", "goback");
                            }
                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    } else {
                        C2SModuleError err = getHiveError(arg1);
                        handlerForCompletion.onComplete(null, err);
                    }
                }
            });
        }else if("review".equals(callType)){
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            // Any success result other than OPENED is reported as close, so this listener never
            // reports goback or playback states.
            PromotionImpl.showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI arg1, Promotion.PromotionViewResultType arg2) {
                    if (arg1.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        String state = arg2.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close";
                        delegateArg.put("state", state);

                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        // Errors go to the handler with a null argument, as in the other branches.
                        C2SModuleError err = getHiveError(arg1);
                        handlerForCompletion.onComplete(null, err);
                    }
                }
            });
        }else if("reviewEx".equals(callType)){

            // reviewEx passes no listener, so the handler is never called and the empty error
            // returned below is the only response.
            PromotionImpl.showNativeReview();

        }else if("moreGames".equals(callType)){
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            // The exit view's results map OPENED, CLOSED and NEED_TO_EXIT to open, close and exit.
            PromotionImpl.showExit(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI arg1, Promotion.PromotionViewResultType arg2) {
                    if (arg1.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        String state = null;

                        // Any other result type leaves state null, and that null is still put into
                        // the map under state.
                        switch(arg2){
                            case OPENED:
                                state = "open";
                                break;
                            case CLOSED:
                                state = "close";
                                break;
                            case NEED_TO_EXIT:
                                state = "exit";
                                break;
                        }

                        delegateArg.put("state", state);

                        handlerForCompletion.onComplete(delegateArg, null);
                    } else {
                        C2SModuleError err = getHiveError(arg1);
                        handlerForCompletion.onComplete(null, err);
                    }
                }
            });
        }else if("offerwall".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            // As with review, any success result other than OPENED is reported as close.
            PromotionImpl.showOfferwall(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType promotionViewResultType) {
                    if(resultAPI.isSuccess()){
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        String state = promotionViewResultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close";
                        delegateArg.put("state", state);

                        handlerForCompletion.onComplete(delegateArg, null);
                    }else{
                        C2SModuleError err = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, err);
                    }
                }
            });
        }
        else{
            // Types outside every branch fail with InvalidArg. In that case nothing is shown and
            // the handler is not called.
            return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }


    /**
     * Parses the same way as the other String entry points before delegating.
     */
    public static C2SModuleError SetAdditionalInfo(String jsonStringArg)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetAdditionalInfo(argument, null);
    }

    public static C2SModuleError SetAdditionalInfo(String jsonStringArg, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetAdditionalInfo(argument, handler);
    }

    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument argument)
    {
        return SetAdditionalInfo(argument, null);
    }

    /**
     * Reports only through its return value. An empty additionalInfo gives InvalidArg; otherwise
     * the string is handed to PromotionImpl and an empty error is returned.
     */
    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument inputArg, C2SModuleCompletionHandler completionHandler)
    {
        if(inputArg == null){
            inputArg = new C2SModuleArgument();
        }

        String additionalInfo = inputArg.getString("additionalInfo");

        if(TextUtils.isEmpty(additionalInfo)){
            return new C2SModuleError("no addtionalInfo", C2SModuleError.Code.InvalidArg);
        }

        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        return new C2SModuleError();
    }


    /**
     * Parses the same way, then uses the default handler tagged HivePromotionGetBannerInfo.
     */
    public static C2SModuleError GetBannerInfo(String jsonStringArg)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetBannerInfo(argument, null);
    }

    public static C2SModuleError GetBannerInfo(String jsonStringArg, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetBannerInfo(argument, handler);
    }

    public static C2SModuleError GetBannerInfo(C2SModuleArgument argument)
    {
        return GetBannerInfo(argument, null);
    }

    /**
     * Both campaignType and bannerType must be non-empty. Each is checked before the handler is
     * stored, so a rejected call leaves nothing in completionHandlerList.
     */
    public static C2SModuleError GetBannerInfo(C2SModuleArgument inputArg, C2SModuleCompletionHandler completionHandler)
    {
        if(inputArg == null){
            inputArg = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetBannerInfo, arg, err);
                }
            };
        }

        final String campaignType = inputArg.getString("campaignType");
        final String bannerType = inputArg.getString("bannerType");

        if(TextUtils.isEmpty(campaignType)){
            return new C2SModuleError("CampaignType is missing", C2SModuleError.Code.InvalidArg);
        }

        if(TextUtils.isEmpty(bannerType)){
            return new C2SModuleError("bannerType is missing", C2SModuleError.Code.InvalidArg);
        }

        C2SModule.completionHandlerList.Push(C2SModuleApi.HivePromotionGetBannerInfo, completionHandler);

        // The request goes to this module's own hivepromotion Promotion class, not the library
        // Promotion imported above, and it includes social.uid. Unlike Info and Show, social.vid
        // is not checked here.
        com.daldavel.module.hivepromotion.Promotion.getBannerInfo(campaignType, bannerType, social.uid, new com.daldavel.module.hivepromotion.Promotion.GetBannerInfoListener(){
            @Override
            public void onGetBannerInfoData(ResultAPI resultAPI, String jsonString) {
                if(resultAPI.isSuccess()) {
                    // On success the handler receives both request keys echoed back, plus the
                    // listener's JSON text under data, passed on unparsed.
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);
                    delegateArg.put("data", jsonString);
                    C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, null);
                }else{
                    // Failures still echo campaignType and bannerType alongside the mapped error,
                    // unlike Info, which sends a null argument. This lets a receiver tell which
                    // banner request failed.
                    C2SModuleError err = getHiveError(resultAPI);
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("campaignType", campaignType);
                    delegateArg.put("bannerType", bannerType);

                    C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, delegateArg, err);
                }
            }
        });
        return new C2SModuleError();
    }

    /**
     * Parses the same way as the other String entry points before delegating.
     */
    public static C2SModuleError UpdatePromotionData(String jsonStringArg)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return UpdatePromotionData(argument, null);
    }

    public static C2SModuleError UpdatePromotionData(String jsonStringArg, C2SModuleCompletionHandler handler)
    {
        C2SModuleArgument argument = null;
        if(jsonStringArg != null && !jsonStringArg.isEmpty())
        {
            try {
                argument = gson.fromJson(jsonStringArg, C2SModuleArgument.class);
            }
            catch(Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return UpdatePromotionData(argument, handler);
    }

    public static C2SModuleError UpdatePromotionData(C2SModuleArgument argument)
    {
        return UpdatePromotionData(argument, null);
    }

    /**
     * Starts requestNavigation and returns an empty error at once. The outcome of that request is
     * not reported through this method.
     */
    public static C2SModuleError UpdatePromotionData(C2SModuleArgument inputArg, C2SModuleCompletionHandler completionHandler)
    {
        if(inputArg == null){
            inputArg = new C2SModuleArgument();
        }

        PromotionImpl.INSTANCE.requestNavigation();

        return new C2SModuleError();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static C2SModuleError getHiveError(ResultAPI resultAPI){
        // Maps a library ResultAPI error code onto a module error code and uses the library code's
        // name as the message. The codes come from getters on ResultAPI.Companion, not from
        // compile-time constants, so an if-else chain is needed: a Java switch requires constant
        // case labels.
        int errorCode = resultAPI.getErrorCode();

        int ERROR_CODE_INVALID_PARAM = ResultAPI.Companion.getINVALID_PARAM();
        int ERROR_CODE_CANCELED = ResultAPI.Companion.getCANCELED();
        int ERROR_CODE_IN_PROGRESS = ResultAPI.Companion.getIN_PROGRESS();
        int ERROR_CODE_NOT_SUPPORTED = ResultAPI.Companion.getNOT_SUPPORTED();
        int ERROR_CODE_TIMEOUT = ResultAPI.Companion.getTIMEOUT();
        int ERROR_CODE_RESPONSE_FAIL = ResultAPI.Companion.getRESPONSE_FAIL();
        int ERROR_CODE_NETWORK = ResultAPI.Companion.getNETWORK();
        int ERROR_CODE_UNKNOWN = ResultAPI.Companion.getUNKNOWN();

        if(errorCode == ERROR_CODE_INVALID_PARAM){
            return new C2SModuleError("INVALID_PARAM", C2SModuleError.Code.InvalidArg);
        }else if(errorCode == ERROR_CODE_CANCELED){
            return new C2SModuleError("CANCELED", C2SModuleError.Code.CancelOperation);
        }else if(errorCode == ERROR_CODE_IN_PROGRESS){
            return new C2SModuleError("IN_PROGRESS", C2SModuleError.Code.OperationPending);
        }else if(errorCode == ERROR_CODE_NOT_SUPPORTED){
            return new C2SModuleError("NOT_SUPPORTED", C2SModuleError.Code.NotSupported);
        }else if(errorCode == ERROR_CODE_TIMEOUT){
            // TIMEOUT, RESPONSE_FAIL and NETWORK all collapse to FailOperation, and only the
            // message text tells them apart.
            return new C2SModuleError("TIMEOUT", C2SModuleError.Code.FailOperation);
        }else if(errorCode == ERROR_CODE_RESPONSE_FAIL){
            return new C2SModuleError("RESPONSE_FAIL", C2SModuleError.Code.FailOperation);
        }else if(errorCode == ERROR_CODE_NETWORK){
            return new C2SModuleError("NETWORK", C2SModuleError.Code.FailOperation);
        }else if(errorCode == ERROR_CODE_UNKNOWN){
            return new C2SModuleError("UNKNOWN", C2SModuleError.Code.Unknown);
        }
        // A code matching none of the eight falls back to RESPONSE_FAIL with FailOperation, so any
        // unlisted code still yields a non-null error.
        return new C2SModuleError("RESPONSE_FAIL", C2SModuleError.Code.FailOperation);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStartInternal() {

    }

    /**
     * The activity lifecycle hooks that C2SModule requires are all empty here. This module does
     * nothing on start, stop, resume, pause, focus change, destroy, restart, new intent, activity
     * result or permission result.
     */
    @Override
    public void onStopInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    }
}
