package com.belrazo.eztalk.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Loads older pages when scrolling up near the top, and tells the listener whether the last item
 * is visible once scrolling stops.
 */
public class PagingRecyclerView extends RecyclerView {

	/**
	 * These are static, so each constructor call overwrites the page size and load position shared
	 * by every instance and by getPagingCount().
	 */
	private static int pagingCount = 30;			// 페이지 사이즈		
	private static int dataLoadPosition = 3;		// 데이터를 불러오기 위한 스크롤 포지션 -> 3번째 목록이 보여지면 dataload를 수행하도록 계산한다.
	private boolean loading = false;
	private boolean lastVisible = false;
	private OnPagingListener pagingListener;		// PagingListener
	private int loadPage = 0;
	private boolean layoutPending = false;

	/**
	 * 생성자
	 *
	 * @param context
	 * @param attrs
	 */
	public PagingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read from the app namespace; an attribute that is missing keeps the
		// current static value.
		pagingCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.belrazo.eztalk", "paging_count", pagingCount);
		dataLoadPosition = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.belrazo.eztalk", "dataload_position", dataLoadPosition);

		setupScrollListener();
	}

	@Override
	@SuppressLint("WrongCall")
	public void requestLayout() {
		super.requestLayout();
		// Only one relayout is posted per frame; further requests before it runs are absorbed.
		if(!layoutPending) {
			layoutPending = true;
			// 다음 프레임에서 레이아웃을 강제로 다시 수행한다
			post(new Runnable() {
				@Override
				public void run() {
					// Cleared before the layout calls so that a requestLayout made during them can
					// post again.
					layoutPending = false;
					layout(getLeft(), getTop(), getRight(), getBottom());
					onLayout(false, getLeft(), getTop(), getRight(), getBottom());
				}
			});
		}
	}

	/**
	 * 스크롤 리스너 설정
	 */
	private void setupScrollListener(){
		addOnScrollListener(new RecyclerView.OnScrollListener() {

			int scrollState;				// 스크롤의 현재 상태 (0=정지, 1=드래그중, 2=스크롤중)
			int visibleCount;				// 현재 보여지는 항목의 개수
			int firstVisible;				// 현재 보여지는 항목중 최상단 인덱스


			/**
			 * 상태변경 처리
			 */
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {

				this.scrollState = newState;		// 현재상태(scrollState)를 갱신한 이후

				// 스크롤이 멈춘시점에 마지막 항목이 보여지는지에 따라 처리
				if(canLoad()){
					if(lastVisible) {

						pagingListener.loadNextPage();
					}else {
						pagingListener.cancelLoading();
					}
				}
			}


			/**
			 * 스크롤시 데이터 load 처리
			 */
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				if(pagingListener != null) {
					// The layout manager must be a LinearLayoutManager; any other type fails this
					// cast.
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					firstVisible = layoutManager.findFirstVisibleItemPosition();					// 첫 항목을 가져온다
					// Example: 95 items with page size 30 gives floor 3, so scrolling up within
					// dataLoadPosition of the top requests pages 1, 2 and 3, then stops.
					int totalCount = recyclerView.getAdapter().getItemCount();		// 어댑터의 전체 항목 개수
					visibleCount = recyclerView.getChildCount();		// 현재 보여지는 항목 개수

					// dy값이 0보다 작은경우는 위로 스크롤한다는것이고, 그러면서 첫번째 인덱스의 loadPosition보다 작거나 같은경우이다.
					// 그리고 현재의 총 데이터 인덱스가 페이지 사이즈보다 크거나 같다고하면
					if(dy < 0 &&
						firstVisible <= dataLoadPosition &&
						(int) Math.floor((double) totalCount / pagingCount) > loadPage &&
						totalCount >= pagingCount){

						// 데이터를 로드하도록 로드페이지 인덱스를 증가시키고, pagingListener의 loadPage함수를 통해 데이터를 로드한다.
						pagingListener.loadPage(++loadPage);
					}

					// An empty adapter never counts as last-visible. Example: first 80 plus 15
					// visible >= 95 items gives true.
					lastVisible = (totalCount > 0) && ((firstVisible + visibleCount) >= totalCount);
				}
			}


			/**
			 * 데이터 로드가 가능한지 여부를 판단한다.<br>
			 * 1. 보여지는 항목이 없는경우는 제외<br>
			 * 2. 스크롤의 현재상태가 정지(SCROLL_STATE_IDLE)인 경우에만 true로 판단<br>
			 * 
			 * @return loadable
			 */
			private boolean canLoad(){
				// A load decision is allowed only in the idle state with at least one child
				// attached.
				return (visibleCount > 0) && (scrollState == RecyclerView.SCROLL_STATE_IDLE);

			}
		});
	}

	/**
	 * 페이지 사이즈 반환
	 *
	 * @return pagingCount
	 */
	public static int getPagingCount(){
		return pagingCount;
	}

	/**
	 * Function. 마지막으로 보여지고있는지 여부를 읽어옴
	 *
	 * @return lastVisible
	 */
	public boolean isLastVisible(){

		return lastVisible;
	}

	/**
	 * Function. 로드페이지를 업데이트
	 *
	 * @param readNum
	 * @param defaultPage
	 */
	public void updateLoadPage(int readNum, int defaultPage){
		// Floor of readNum over page size, minus defaultPage. Example: 95 read, size 30, default 1
		// gives page 2. It goes negative when readNum covers fewer than defaultPage pages.
		loadPage = (int) Math.floor((double) readNum / pagingCount) - defaultPage;

	}

	/**
	 * 로드페이지를 반환
	 *
	 * @return loadPage
	 */
	public int getLoadPage(){

		return loadPage;
	}

	/**
	 * 페이지 사이즈
	 *
	 * @return pagingCount
	 */
	public int getPagingSize(){
		return pagingCount;
	}

	/**
	 * Function. 로딩 상태 설정
	 *
	 * @param isLoading
	 */
	public void setIsLoading(boolean isLoading){

		loading = isLoading;
	}

	/**
	 * 마지막 Item visible 상태를 설정
	 *
	 * @param isLastVisible
	 * @return void
	 */
	public void setLastVisible(boolean isLastVisible){

		lastVisible = isLastVisible;
	}


	/**
	 * Function. 로드페이지 변경
	 *
	 * @param _loadPage
	 * @return void
	 */
	public void setLoadPage(int _loadPage){

		loadPage = _loadPage;
	}

	/**
	 * PagingListener 설정
	 * @param _pagingListener
	 * @return void
	 */
	public void setOnPagingListener(OnPagingListener _pagingListener){

		pagingListener = _pagingListener;
	}

	/**
	 * PagingListener : 페이징기능을 위해 데이터를 호출할 메서드인터페이스
	 */
	public interface OnPagingListener {


		/**
		 * 지정한 페이지 사이즈만큼 더 데이터를 Load한다
		 *
		 * @param loadPage 로드할 페이지 인덱스
		 * @return void
		 */
		void loadPage(int loadPage);


		/**
		 * 스크롤이 멈췄을 때 마지막 항목이 보여지고 있는 경우 호출된다
		 *
		 * @return void
		 */
		void loadNextPage();


		/**
		 * 스크롤이 멈췄을 때 마지막 항목이 보여지지 않는 경우 호출된다
		 *
		 * @return void
		 */
		void cancelLoading();
	}

}
