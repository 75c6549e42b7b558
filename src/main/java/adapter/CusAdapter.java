/*
 * Shows one list row per Customer, with the nickname and, when a matching file exists in the
 * stepic directory, the avatar decoded from that file. setSource must be called before the adapter
 * is asked for rows, because getCount reads the list directly. Each row view keeps a ViewHolder in
 * its tag so recycled views skip the child lookups.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.Customer;

import com.example.renrenstep.R;

import java.io.File;
import java.util.List;

import utils.FileUtils;

import view.CircleImageView;

public class CusAdapter extends BaseAdapter{

	private Context context;
	private List<Customer> mlist;

	private LayoutInflater inflater;

	public CusAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show on the next redraw.
	 */
	public void setSource(List<Customer> list) {
		mlist = list;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException if setSource has not yet supplied a list.
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A new row inflates the layout once and caches both child views in its tag; a recycled
		// row reads them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mile_list_item, null);

			holder.iv_icon = (CircleImageView) convertView
					.findViewById(R.id.iv_icon);
			holder.nm = (TextView) convertView.findViewById(R.id.nm);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The directory path is looked up again for every row drawn.
		FileUtils fileUtils = new FileUtils("stepic");
		String dir = fileUtils.getFilePath();

		holder.nm.setText(mlist.get(position).getNickname());

		// Avatar is a bare file name joined straight to the stepic directory path; if that file is
		// absent the icon is cleared, so a recycled row shows no earlier customer's image.
		File f = new File(dir  + mlist.get(position).getAvatar());
		if (f.exists()) {
			Bitmap b = BitmapFactory.decodeFile(dir +
					mlist.get(position).getAvatar());
			holder.iv_icon.setImageBitmap(b);
		} else {
			holder.iv_icon.setImageDrawable(null);
		}
		return convertView;
	}

	class ViewHolder {
		CircleImageView iv_icon;
		TextView  nm;
	}
}
