/*
 * Shows donation products through in-app billing. onCreate sets up the toolbar, shows a progress
 * dialog and starts a BillingProcessor with this activity as its handler. When billing is ready,
 * onBillingInitialized dismisses the dialog, fetches listing details for three fixed product IDs
 * and inflates one data-bound item view per returned product. Each item view gets this activity,
 * so it can call donate. Purchase results come back through onActivityResult, which gives the
 * billing processor the first chance to handle them. The processor is released in onDestroy.
 */
package com.raldero.appfinder.activity;

import android.databinding.DataBindingUtil;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.raldero.appfinder.R;
import com.raldero.appfinder.databinding.ActivityDonateBinding;
import com.raldero.appfinder.databinding.ItemDonateBinding;
import com.raldero.appfinder.helper.TransitionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DonateActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
  private ActivityDonateBinding binding;
  private BillingProcessor billingProcessor;
  private ArrayList<DonateItem> donateItems;
  private AlertDialog progressDialog;

  /**
   * Holds the product fields that each item layout binds to through setItem.
   */
  public static class DonateItem {
    String productId;
    String title;
    String description;

    public DonateItem(String productId, String title, String description) {
      this.productId = productId;
      this.title = title;
      this.description = description;
    }

    public String getTitle() {
      return title;
    }

    public String getDescription() {
      return description;
    }

    public String getProductId() {
      return productId;
    }
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
    progressDialog.dismiss();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    switch (errorCode) {
      default: {
        Toast.makeText(this, "Billing Error : " + errorCode, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Starts the purchase flow. The result returns through onActivityResult and, on success, through
   * onProductPurchased.
   */
  public void donate(String productId) {
    billingProcessor.purchase(this, productId);
  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    Toast.makeText(this, "Thank you for donate!", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onBillingInitialized() {
    progressDialog.dismiss();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    ArrayList<String> productIds = new ArrayList<>(Arrays.asList("com.raldero.appfinder_coffee", "com.raldero.appfinder_hamburger", "com.raldero.appfinder_pizza"));
    List<SkuDetails> details = billingProcessor.getPurchaseListingDetails(productIds);
    // A null result means no products can be listed, and only the toast below is shown.
    if (details != null) {
      donateItems = new ArrayList<>();

      for(SkuDetails detail : details) {
        DonateItem item = new DonateItem(detail.productId, detail.title, detail.description);
        ItemDonateBinding itemBinding = ItemDonateBinding.inflate(getLayoutInflater());
        itemBinding.setItem(item);
        itemBinding.setActivity(this);
        // Each product becomes a row appended to itemsList, in the order the details were
        // returned.
        binding.itemsList.addView(itemBinding.getRoot());
      }
      // Refreshes the processor's record of purchases this account already owns.
      billingProcessor.loadOwnedPurchasesFromGoogle();
    } else {
      Toast.makeText(this, "Billing items not found", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onPurchaseHistoryRestored() {
    Toast.makeText(this, "Purchase item restored", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The processor returns true when the result belongs to its purchase flow; only results it
    // does not claim reach super.
    if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = DataBindingUtil.setContentView(this, R.layout.activity_donate);

    binding.toolbar.setTitle(R.string.keys_donate_title);
    binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
    binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    binding.topImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps before billing has finished initializing are ignored.
        if (billingProcessor != null && billingProcessor.isInitialized()) {
          donate("com.raldero.appfinder_coffee");
        }
      }
    });

    // The dialog stays up until either onBillingInitialized or onBillingError dismisses it.
    progressDialog = new AlertDialog.Builder(this).setMessage(R.string.toast_alert_updating).show();

    // Passing this as the handler routes every billing callback above to this activity.
    billingProcessor = BillingProcessor.newBillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", this);
    billingProcessor.initialize();
  }

  @Override
  protected void onDestroy() {
    if (billingProcessor != null) {
      billingProcessor.release();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    TransitionUtils.slideInRight(this);
    super.onPause();
  }
}
