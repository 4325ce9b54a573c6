/*
 * Builds a reusable picture picker panel with an upload view and a grid of picked thumbnails that
 * ends in an add tile. Picking opens a dialog that starts the camera or a gallery picker for a
 * result, using the request code from codeMap. The host activity must pass that result to
 * defaultActionOfUseCamera or defuletActionOfLoadFile, which append the path to flList and a
 * thumbnail before the add tile. Both lists keep the same order, so a grid position indexes both.
 * imageFile is shared state between the pick and its result, and init must run before any picking.
 */
package com.cyvivex.yifangdong.ui.sellhouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.util.Constants;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择框类
 */
public class PickImageView {
	private Activity parent;
	private RelativeLayout layout;
	private ImageView pickImageView;
	private GridView imageGrid;
	private RelativeLayout uploadLayout;
	private SimpleAdapter simpleAdapter;
	/**
	 * Adapter data for the grid; init puts the add tile here, and thumbnails are inserted before
	 * it.
	 */
	private List<HashMap<String,Object>> imageItem;
	/**
	 * Target of the current pick: pickImg sets a fresh temp path, and a gallery result replaces it
	 * with the chosen file.
	 */
	private File imageFile;
	/**
	 * Paths of the added pictures, in the same order as their thumbnails in imageItem.
	 */
	private List<String> flList;
	/**
	 * Maps each dialog option label to its request code; tackPhoto and chooseImg unbox these
	 * values, so a map passed to setCodeMap must hold both keys.
	 */
	private Map<String,Integer> codeMap;
	public static final String USE_CAMERA="拍照";
	public static final String LOAD_FROM_FILE="从相册选取";
	public boolean hasFile(){
		return flList!=null&&!flList.isEmpty()||flList.size()!=0;
	}
	
	public List<String> getFlList() {
		return flList;
	}

	public void clearList(){
		this.flList.clear();
	}
	
	public Map<String,Integer> getCodeMap() {
		return codeMap;
	}

	public void setCodeMap(Map<String,Integer> codeMap) {
		this.codeMap = codeMap;
	}

	/**
	 * Only inflates the views and fills the request codes; the grid has no adapter or listeners
	 * until init is called.
	 */
	public PickImageView(Activity parent)
	{
		this.parent=parent;
		flList=new ArrayList<String>();
		layout=(RelativeLayout)parent.getLayoutInflater().inflate(R.layout.pickimg, null);
		pickImageView=(ImageView)layout.findViewById(R.id.pickimg);
		imageGrid=(GridView)layout.findViewById(R.id.gridView);
		imageFile=null;
		codeMap=new HashMap<String, Integer>();
		uploadLayout=(RelativeLayout)layout.findViewById(R.id.image_upload);
		// 请求码: 拍照为0, 从相册选取为1
		codeMap.put(USE_CAMERA, 0);
		codeMap.put(LOAD_FROM_FILE, 1);
	}

	/**
	 * 初始化组件
	 */
	public void init() {
		
		// The first grid item is the add tile.
		Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(),
				R.drawable.addimg);
		imageItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", bmp);
		imageItem.add(map);
		simpleAdapter = new SimpleAdapter(this.parent, imageItem,
				R.layout.griditem_addpic,
				new String[] { "itemImage" }, new int[] { R.id.imageView1 });
		// Stores thumbnails as Bitmap objects and binds them here; returning false leaves other
		// values to SimpleAdapter's default binding.
		simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean r = false;
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView i = (ImageView) view;
					i.setImageBitmap((Bitmap) data);
					r = true;
				}
				return r;
			}
		});
		imageGrid.setAdapter(simpleAdapter);

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> container, View v,
					int position, long id) {
				// 判断是否含有图片
				int count = imageGrid.getChildCount();
				// The only image is removed, like any other, once the user confirms it.
				if (2 == count && position == 0) {
					deleteItem(position);
				} else {
					// The last child is the add tile and any other position is a thumbnail. With
					// two pictures, count is 3: positions 0 and 1 ask to delete, and position 2
					// picks.
					if (count - 1 != position) {
						deleteItem(position);
					} else {
						// count includes the add tile, so 9 children means eight pictures are
						// already shown.
						if (count >= 9) {
							Util.showToast("图片数量已达上限，无法继续添加");
						} else {
							pickImg();
						}
					}
				}

			}

		});
		pickImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImg();

			}
		});
	}
	
	/**
	 * 选择图片
	 */
	public File pickImg() {
		String title = "选择图像";

		String[] items = new String[] { USE_CAMERA, LOAD_FROM_FILE };
		// The timestamp gives each pick its own file name.
		String photoSavedName = "img_" + System.currentTimeMillis() + ".jpg";
		imageFile = new File(Constants.IMAGE_PHOTO_TMP_PATH + photoSavedName);
		Trace.e("文件"+imageFile.getPath());
		// which is the index into items, so 0 is the camera and 1 is the gallery.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 创建文件夹
				File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
				if (!rootFile.exists()) {
					rootFile.mkdirs();
				}
				if (which == 0) {
					tackPhoto();
				} else {
					chooseImg();
				}
			}
		};
		Trace.e("拍照图片为"+imageFile.getPath());
		new AlertDialog.Builder(parent).setTitle(title)

		.setItems(items, listener).setNegativeButton("取消", null).show();

		// This path is set before the user chooses anything, so the file may not exist yet.
		return imageFile;
	}

	/**
	 * 删除项目的监听
	 */
	private void deleteItem(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Removing the same position from both lists keeps thumbnails and paths
						// aligned.
						imageItem.remove(position);
						flList.remove(position);
						simpleAdapter.notifyDataSetChanged();
						// With no image left, the upload view shows again instead of the grid.
						if (flList.isEmpty()) {
							uploadLayout.setVisibility(View.VISIBLE);
							imageGrid.setVisibility(View.INVISIBLE);
						}
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Handles a camera result after pickImg has set imageFile to the file the camera was asked to
	 * write.
	 */
	public void defaultActionOfUseCamera(Intent data){
		String imageName=imageFile.getPath();
		Trace.e("拍照的照片为"+imageFile.getPath());
		// The camera wrote the full picture to EXTRA_OUTPUT, so a thumbnail of it is saved through
		// Util.
		if (imageFile != null && imageFile.exists()) {// 相机已将照片写入文件
			Bitmap bitmap = Util.createImgThumbnail(imageFile.getPath());
			Util.saveMyBitmap(bitmap, imageFile.getName());

		} else if (data != null) {// 否则从返回的数据中取出bitmap
			// Some camera apps return only a small bitmap in the "data" extra instead of writing
			// the file.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Bitmap tmpbitmap = (Bitmap) bundle.get("data");
				if (tmpbitmap != null) {
					Bitmap bitmap = Util.createImgThumbnail(tmpbitmap);
					Util.saveMyBitmap(bitmap, imageName);
				}
			}
		}
		// The picture is added only if the file exists after either branch; otherwise the grid and
		// flList stay unchanged.
		if (imageFile != null && imageFile.exists()) {
			flList.add(imageFile.getPath());
			uploadLayout.setVisibility(View.INVISIBLE);
			imageGrid.setVisibility(View.VISIBLE);
			reloadGridview();
		}
	}
	
	public void defuletActionOfLoadFile(Intent data){
		// The picked file becomes imageFile so that reloadGridview thumbnails this picture.
		imageFile = Util.getDataFile(data,parent);
		if (imageFile != null && imageFile.exists()) {
			flList.add(imageFile.getPath());
			uploadLayout.setVisibility(View.INVISIBLE);
			imageGrid.setVisibility(View.VISIBLE);
			reloadGridview();
		}
	}

	public Activity getParent() {
		return parent;
	}

	public void setParent(Activity parent) {
		this.parent = parent;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}

	public ImageView getPickImageView() {
		return pickImageView;
	}

	public void setPickImageView(ImageView pickImageView) {
		this.pickImageView = pickImageView;
	}

	public GridView getImageGrid() {
		return imageGrid;
	}

	public void setImageGrid(GridView imageGrid) {
		this.imageGrid = imageGrid;
	}

	public RelativeLayout getUploadLayout() {
		return uploadLayout;
	}

	public void setUploadLayout(RelativeLayout uploadLayout) {
		this.uploadLayout = uploadLayout;
	}

	public SimpleAdapter getSimpleAdapter() {
		return simpleAdapter;
	}

	public void setSimpleAdapter(SimpleAdapter simpleAdapter) {
		this.simpleAdapter = simpleAdapter;
	}

	public List<HashMap<String, Object>> getImageItem() {
		return imageItem;
	}

	public void setImageItem(List<HashMap<String, Object>> imageItem) {
		this.imageItem = imageItem;
	}

	public static String getUseCamera() {
		return USE_CAMERA;
	}

	public static String getLoadFromFile() {
		return LOAD_FROM_FILE;
	}

	public void setFlList(List<String> flList) {
		this.flList = flList;
	}

	/**
	 * 刷新图片列表
	 */
	void reloadGridview() {
		Trace.e("上传刷新组件啦");
		Trace.e("上传的拍照图片为"+imageFile.getPath());
		// This reads imageFile, so it must run only after imageFile points at the file just added
		// to flList. The tile gets a scaled-down copy, not the full picture.
		Bitmap addbmp = Util.createImgThumbnail(imageFile.getPath());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", addbmp);
		// Inserting at size() - 1 keeps the add tile last. For example, [pic, add] has size 2, so
		// the new item goes to index 1, giving [pic, new, add].
		imageItem.add(imageItem.size() - 1, map);
		simpleAdapter.notifyDataSetChanged();
	}
	/**
	 * 获取组件
	 */
	public RelativeLayout getView(){
		return layout;
	}

	/**
	 * 拍照响应函数
	 */
	public void tackPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Asks the camera to write the full picture to imageFile, which defaultActionOfUseCamera
		// later checks.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		Trace.e("拍照啦"+imageFile.getPath());
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// Uses request code 0 unless codeMap was replaced; the host must match it when routing the
		// result.
		parent.startActivityForResult(intent, codeMap.get(USE_CAMERA));
	}

	/**
	 * 选择图片的响应函数
	 */
	public void chooseImg() {
		Trace.e("选择图片");
		// 创建文件夹
		File rootFile = new File(Constants.IMAGE_PHOTO_TMP_PATH);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}
		Trace.e("文件路径"+rootFile.getPath());
		Intent innerIntent = new Intent();
		innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// ACTION_OPEN_DOCUMENT exists only from API level 19, so older systems use
		// ACTION_GET_CONTENT.
		if (Build.VERSION.SDK_INT < 19) {
			innerIntent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			innerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}
		innerIntent.setType("image/*");
		// Wrapping the intent in a chooser lets the user pick which app supplies the image.
		Intent wrapperIntent = Intent.createChooser(innerIntent, "选择图片");
		parent.startActivityForResult(wrapperIntent, codeMap.get(LOAD_FROM_FILE));
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}
}
