/*
 * Fetches the company tool settings for a fixed company whenever a LoadCompanyToolEvent arrives.
 * The response goes out as a CompanyToolSaveEvent carrying the caller's context, to a bus on which
 * the constructor has registered its own CompanyTool instance. A 401 status also posts an
 * unauthorized event, and transport failures become a CompanyErrorEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class CompanyService {

    private EventBus bus;
    private Calls calls;
    private CompanyTool companyTool;

    public CompanyService(EventBus bus) {
        this.bus = bus;

        calls = NetworkHelper.getRetrofit().create(Calls.class);

        companyTool = new CompanyTool();
        // Registering here means the CompanyTool's subscriber methods are already on the bus
        // before any response can be posted.
        this.bus.register(companyTool);
    }

    /**
     * With no thread mode this runs on the posting thread, but enqueue sends the request in the
     * background, so the caller is not blocked.
     */
    @Subscribe
    public void onLoadCompanyTool(final LoadCompanyToolEvent ev) {
        Call<CompanyTool> call = calls.getCompanyTool();
        call.enqueue(new Callback<CompanyTool>() {
            @Override
            public void onResponse(Call<CompanyTool> call, Response<CompanyTool> response) {
                // The save event is still posted after a 401, so its handler receives the
                // unauthorized response as well.
                if(response.code() == 401)
                    bus.post(new InEvent.UnauthorizedEvent());
                bus.post(new CompanyToolSaveEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<CompanyTool> call, Throwable t) {
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }

    public interface Calls {
        /**
         * The company ID is part of the fixed query string, so every call fetches the same
         * company's tool.
         */
        @GET("?action=company.tool.get&companyID=536")
        Call<CompanyTool> getCompanyTool();
    }

    public static class CompanyErrorEvent {
        public Throwable throwable = null;

        public CompanyErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    public static class LoadCompanyToolEvent {
        public Context context = null;

        public LoadCompanyToolEvent(Context context) {
            this.context = context;
        }
    }

    public static class CompanyToolSaveEvent {
        public Response<CompanyTool> response = null;
        public Context context = null;

        public CompanyToolSaveEvent(Response<CompanyTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class CompanyToolLoadedEvent {}
}
