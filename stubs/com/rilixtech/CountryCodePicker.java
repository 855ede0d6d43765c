// Stand-in for CountryCodePicker (com.rilixtech): a Spinner of country calling codes, the device's country first.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends Spinner {
    // Region and calling code of common countries.
    private static final String TABLE = "AE971 AR54 AT43 AU61 BD880 BE32 BH973 BR55 CA1 CH41 CL56 CN86 CO57 DE49 DK45"
            + " DZ213 EG20 ES34 ET251 FI358 FR33 GB44 GH233 GR30 ID62 IE353 IL972 IN91 IQ964 IR98 IT39 JP81 KE254"
            + " KR82 KW965 LK94 MA212 MX52 MY60 NG234 NL31 NO47 NP977 NZ64 OM968 PE51 PH63 PK92 PL48 PT351 QA974 RU7"
            + " SA966 SE46 SG65 TH66 TR90 UA380 US1 VE58 VN84 ZA27";
    private final List<String> codes = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private Integer textColor;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> labels = new ArrayList<>();
        String home = Locale.getDefault().getCountry();
        // Only the countries in this table are offered, whereas the library lists all countries.
        for (String entry : TABLE.split(" ")) {
            String region = entry.substring(0, 2), code = entry.substring(2);
            int at = region.equals(home) ? 0 : codes.size();
            codes.add(at, code);
            labels.add(at, "+" + code + " " + region);
        }
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                if (textColor != null) {
                    view.setTextColor(textColor);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + codes.get(Math.max(getSelectedItemPosition(), 0));
    }

    public void setTextColor(int color) {
        textColor = color;
        adapter.notifyDataSetChanged();
    }
}
